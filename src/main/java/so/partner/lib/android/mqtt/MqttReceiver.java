/*
 * Base class that apps extend to receive MQTT events. onReceive is final: after boot it restarts
 * MqttService, and for an MQTT_EVENT broadcast it calls one of four abstract callbacks, chosen by
 * the "event" extra. The constants are the action, extra keys and event names of that broadcast;
 * the public ERROR_CODE strings are for comparing the errorCode given to onError.
 */
package so.partner.lib.android.mqtt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public abstract class MqttReceiver extends BroadcastReceiver {
    private static final String TAG = MqttService.class.getSimpleName();

    private static final String PACKAGE = MqttService.class.getPackage().getName();

    /**
     * For this package the action is "so.partner.lib.android.mqtt.MQTT_EVENT". It is built from
     * MqttService's package, so it follows that class if the class moves.
     */
    static final String ACTION_MQTT_EVENT = PACKAGE+ ".MQTT_EVENT";

    static final String EXTRA_EVENT = "event";

    static final String EXTRA_NAME = "name";

    static final String EXTRA_TOPIC = "topic";

    static final String EXTRA_PAYLOAD = "payload";

    static final String EXTRA_ERROR_CODE = "error_code";

    static final String EVENT_MESSAGE_ARRIVED = "message_arrived";

    static final String EVENT_ERROR = "error";

    static final String EVENT_CONNECTED = "connected";

    static final String EVENT_CONNECTION_LOST = "connection_lost";

    public static final String ERROR_CODE_NETWORK_ERROR = "NETWORK_ERROR";

    public static final String ERROR_CODE_BAD_PARAMETERS = "BAD_PARAMETERS";

    public static final String ERROR_CODE_WRONG_API_KEY = "WRONG_API_KEY";

    public static final String ERROR_CODE_ALL_BROKER_IS_BUSY = "ALL_BROKER_IS_BUSY";

    public static final String ERROR_CODE_CONNACK_BANNED = "CONNACK_BANNED";

    public static final String ERROR_CODE_OTHER_ERROR = "OTHER_ERROR";

    @Override
    public final void onReceive(Context context, Intent intent) {

        final String action = intent.getAction();
        Log.d(TAG,"onReceive Action : "+action);

        // After boot the service is started with no action set.
        if(Intent.ACTION_BOOT_COMPLETED.equals(action)){
            Intent mqttReboot = new Intent(context,MqttService.class);
            context.startService(mqttReboot);
        }else if(ACTION_MQTT_EVENT.equals(action)){
            // An unknown or missing event falls through without any callback; a missing extra of a
            // known event reaches the callback as null.
            Bundle extras = intent.getExtras();
            String event = extras.getString(EXTRA_EVENT);

            if(EVENT_MESSAGE_ARRIVED.equals(event)){
                onMessage(context,extras.getString(EXTRA_NAME),extras.getString(EXTRA_TOPIC)
                        ,extras.getByteArray(EXTRA_PAYLOAD));
            }else if(EVENT_ERROR.equals(event)){
                onError(context,extras.getString(EXTRA_NAME),extras.getString(EXTRA_ERROR_CODE));
            }else if(EVENT_CONNECTED.equals(event)){
                onConnected(context, extras.getString(EXTRA_NAME));
            }else if(EVENT_CONNECTION_LOST.equals(event)){
                connectionLost(context,extras.getString(EXTRA_NAME));
            }
        }
    }

    /**
     * payload is the raw byte array from the broadcast; nothing is decoded here.
     */
    protected abstract void onMessage(Context context, String connectionName, String topic, byte[] payload);

    protected abstract void onError(Context context, String connectionName, String errorCode);

    protected abstract void onConnected(Context context, String connectionName);

    protected abstract void connectionLost(Context context,String connectionName);
}
