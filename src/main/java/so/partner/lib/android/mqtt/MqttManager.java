/*
 * Gives apps a static entry point to MQTT. connect, subscribe, unsubscribe and disconnect each
 * check their arguments; if a required one is missing they only log an error. Otherwise they send
 * an Intent with an action and extras to MqttService through startService. Stored connections are
 * loaded once from MqttConnectionsDB into a shared static table, and getConnections hands out
 * copies of it. The extra keys are the same strings as the database column names.
 */
package so.partner.lib.android.mqtt;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Hashtable;

public class MqttManager {

    private static final String TAG = MqttManager.class.getSimpleName();

    /**
     * Null until the first getWritableConnections call; volatile so the double-checked load shows
     * the filled table to other threads.
     */
    private static volatile Hashtable<String,MqttConnection> connections;

    private MqttManager(){}

    /**
     * Returns the shared table itself, not a copy, so changes made through it are seen by every
     * later caller. The context is used only on the first call, which reads the database; later
     * calls ignore it.
     */
    static Hashtable<String,MqttConnection> getWritableConnections(Context context){
        if(connections==null){
            synchronized (MqttManager.class){
                if(connections == null){
                    connections = new MqttConnectionsDB(context).getMqttConnections();
                    Log.i(TAG,"connections = "+connections);
                }
            }
        }
        return connections;
    }

    /**
     * Copies the shared table so callers can add or remove keys without touching it; the
     * MqttConnection values are the same objects.
     */
    public static Hashtable<String,MqttConnection> getConnections(Context context){
        Hashtable<String,MqttConnection> barricade = new Hashtable<>();
        barricade.putAll(getWritableConnections(context));
        Log.i(TAG,"barricade = "+barricade);
        Log.i(TAG,"keyset = "+barricade.keySet());
        return barricade;
    }

    /**
     * Use : connect(Context,String,String,String,String,String[],int) method instead
     */
    @Deprecated
    public static void connect(Context context,String connectionName,String serverUri,String apiKey
                               ,String clientId,String[] topicFilters){
        // All four strings must be non-null and non-empty. A null topicFilters is sent as an empty
        // array, and no alive_interval extra is sent.
        if(context == null||connectionName == null || connectionName.length() == 0||
                serverUri == null|| serverUri.length() == 0||
                apiKey == null||apiKey.length() == 0 ||
                clientId == null || clientId.length() == 0){
            Log.e(TAG,"connect : check params");
            return;
        }
        Intent intent = new Intent(context, MqttService.class);
        intent.setAction(MqttService.ACTION_CONNECT);
        intent.putExtra("name",connectionName);
        intent.putExtra("server_uri",serverUri);
        intent.putExtra("api_key", apiKey);
        intent.putExtra("client_id", clientId);
        intent.putExtra("topic_filters", topicFilters == null ? new String[0] : topicFilters);
        context.startService(intent);
    }

    /**
     * Same checks and extras as the deprecated overload, plus an alive_interval int extra passed
     * on unchanged.
     */
    public static void connect(Context context,String connectionName,String serverUri,String apiKey,String clientId
            ,String[] topicFilters,int aliveInterval){
        if(context == null||connectionName == null || connectionName.length() == 0||
                serverUri == null|| serverUri.length() == 0||
                apiKey == null||apiKey.length() == 0 ||
                clientId == null || clientId.length() == 0){
            Log.e(TAG,"connect : check params");
            return;
        }
        Intent intent = new Intent(context, MqttService.class);
        intent.setAction(MqttService.ACTION_CONNECT);
        intent.putExtra("name",connectionName);
        intent.putExtra("server_uri",serverUri);
        intent.putExtra("api_key", apiKey);
        intent.putExtra("client_id", clientId);
        intent.putExtra("topic_filters", topicFilters == null ? new String[0] : topicFilters);
        intent.putExtra("alive_interval", aliveInterval);
        context.startService(intent);
    }

    /**
     * Connect to Other MQTT Broker which isn't Partner SDK MQTT Broker
     */
    public static void connect(Context context, String connectionName, String brokerServerUri, String clientId,
                               String[] topicFilters,int aliveInterval){
        // Only the context, name and server URI are checked; clientId may be null or empty and is
        // forwarded as given. It uses ACTION_CONNECT_OTHER instead of ACTION_CONNECT and sends no
        // api_key.
        if(context == null||connectionName == null || connectionName.length() == 0||
                brokerServerUri == null|| brokerServerUri.length() == 0){
            Log.e(TAG,"connect : check params");
            return;
        }
        Intent intent = new Intent(context, MqttService.class);
        intent.setAction(MqttService.ACTION_CONNECT_OTHER);
        intent.putExtra("name",connectionName);
        intent.putExtra("server_uri",brokerServerUri);
        intent.putExtra("client_id", clientId);
        intent.putExtra("topic_filters", topicFilters == null ? new String[0] : topicFilters);
        intent.putExtra("alive_interval", aliveInterval);
        context.startService(intent);
    }

    /**
     * Only a null topicFilters is rejected; an empty array passes the check and is sent.
     */
    public static void subscribe(Context context,String connectionName,String[] topicFilters){
        if(context == null||connectionName == null || connectionName.length() == 0
                || topicFilters == null){
            Log.e(TAG,"subscribe : check params");
            return;
        }
        Intent intent = new Intent(context, MqttService.class);
        intent.setAction(MqttService.ACTION_SUBSCRIBE);
        intent.putExtra("name",connectionName);
        intent.putExtra("topic_filters", topicFilters);
        context.startService(intent);
    }

    /**
     * Same checks as subscribe, sent with ACTION_UNSUBSCRIBE.
     */
    public static void unsubscribe(Context context,String connectionName,String[] topicFilters){
        if(context == null||connectionName == null || connectionName.length() == 0
                || topicFilters == null){
            Log.e(TAG,"unsubscribe : check params");
            return;
        }
        Intent intent = new Intent(context, MqttService.class);
        intent.setAction(MqttService.ACTION_UNSUBSCRIBE);
        intent.putExtra("name", connectionName);
        intent.putExtra("topic_filters", topicFilters);
        context.startService(intent);
    }

    /**
     * The name is not looked up here; the intent is sent whenever the name is non-empty.
     */
    public static void disconnect(Context context,String connectionName){
        if(context == null||connectionName == null || connectionName.length() == 0){
            Log.e(TAG,"disconnect : check params");
            return;
        }

        Intent intent = new Intent(context, MqttService.class);
        intent.setAction(MqttService.ACTION_DISCONNECT);
        intent.putExtra("name",connectionName);
        context.startService(intent);
    }
}
