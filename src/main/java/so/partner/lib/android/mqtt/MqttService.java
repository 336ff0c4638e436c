/*
 * Runs a background Android service that keeps a set of named MQTT connections running and carries
 * out connect, subscribe, unsubscribe and disconnect requests sent to it as intents. Each request
 * is first recorded through MqttConnectionsDB and then applied to the live connection held in the
 * map from MqttManager.getWritableConnections, which is the state shared with the rest of the
 * library. On creation the service chooses a persistence store, starts every connection already in
 * that map, and schedules a repeating wake-up alarm that sends it a plain start intent.
 */
package so.partner.lib.android.mqtt;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;

import so.partner.lib.android.utils.FileUtils;

public class MqttService extends Service {

    static final String TAG = MqttService.class.getSimpleName();
    static final String ACTION_CONNECT = TAG + "_connect";
    static final String ACTION_CONNECT_OTHER = TAG + "_connect_other";
    static final String ACTION_SUBSCRIBE = TAG + "_subscribe";
    static final String ACTION_UNSUBSCRIBE = TAG + "_unsubscribe";
    static final String ACTION_DISCONNECT = TAG + "_disconnect";
    static final String EXTRA_NAME = "name";
    static final String EXTRA_SERVER_URI = "server_uri";
    static final String EXTRA_API_KEY = "api_key";
    static final String EXTRA_CLIENT_ID = "client_id";
    static final String EXTRA_TOPIC_FILTERS = "topic_filters";
    static final String EXTRA_ALIVE_INTERVAL = "alive_interval";
    
	/**
	 * Keep-alive value used when a connect intent carries no EXTRA_ALIVE_INTERVAL extra.
	 */
	private static final int DEFAULT_ALIVE_INTERVAL = 600;
	/**
	 * Alarm period in milliseconds, as AlarmManager expects: 10 * 1000 = 10000 ms, so the service
	 * is poked every 10 seconds.
	 */
	private static final int REVIVE_INTERVAL = 10 * 1000;

	private AlarmManager mAlarmManager;
	private PendingIntent mPendingIntent;
    
    private MqttClientPersistence persistence;
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The intent has no action, so when the alarm fires onStartCommand matches no branch and
        // the only effect is that the service is running. FLAG_UPDATE_CURRENT lets onDestroy reuse
        // this same PendingIntent.
        mPendingIntent = PendingIntent.getService(this, 0, new Intent(this, MqttService.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
		// RTC_WAKEUP wakes the device. The first alarm fires 10 s from now, then again every 10 s.
		mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + REVIVE_INTERVAL, REVIVE_INTERVAL, mPendingIntent);
        
        // use the default persistence logic (write the messages to file directory)
        try {
			// Stores in-flight messages in a private app directory named after TAG. The in-memory
			// fallback keeps them only while the process lives.
			persistence = new MqttDefaultFilePersistence(getDir(TAG, Activity.MODE_PRIVATE).getAbsolutePath());
		} catch (Exception e) {
			FileUtils.writeMessageToFile(this, e);
			e.printStackTrace();
			// in case of having exception - use the MemoryPersistence logic
			persistence = new MemoryPersistence();
		}
        
		// Restarts connections already in the shared map. All of them share the single persistence
		// object chosen above.
		for (Map.Entry<String, MqttConnection> connection : MqttManager.getWritableConnections(this).entrySet()) {
			connection.getValue().start(this, persistence);
		}
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The intent is null when the system recreates a sticky service, and also arrives with no
        // action from the revive alarm. Both cases do nothing here.
        if (intent != null) {
            String action = intent.getAction();
            Log.d(TAG, "Received action of " + action);
            if (ACTION_CONNECT.equals(action)) {
                Bundle extras = intent.getExtras();
                // The variant with an API key builds a PartnerMqttConnection.
                connect(	extras.getString(EXTRA_NAME),
                			extras.getString(EXTRA_SERVER_URI),
                			extras.getString(EXTRA_API_KEY),
                			extras.getString(EXTRA_CLIENT_ID),
                			extras.getStringArray(EXTRA_TOPIC_FILTERS),
                			extras.getInt(EXTRA_ALIVE_INTERVAL, DEFAULT_ALIVE_INTERVAL));
            } else if (ACTION_CONNECT_OTHER.equals(action)) {
                Bundle extras = intent.getExtras();
                // The variant without an API key builds a GeneralMqttConnection.
                connect(	extras.getString(EXTRA_NAME),
            				extras.getString(EXTRA_SERVER_URI),
            				extras.getString(EXTRA_CLIENT_ID),
            				extras.getStringArray(EXTRA_TOPIC_FILTERS),
            				extras.getInt(EXTRA_ALIVE_INTERVAL, DEFAULT_ALIVE_INTERVAL));
            } else if (ACTION_SUBSCRIBE.equals(action)) {
                Bundle extras = intent.getExtras();
                subscribe(extras.getString(EXTRA_NAME), extras.getStringArray(EXTRA_TOPIC_FILTERS));
            } else if (ACTION_UNSUBSCRIBE.equals(action)) {
                Bundle extras = intent.getExtras();
                unsubscribe(extras.getString(EXTRA_NAME), extras.getStringArray(EXTRA_TOPIC_FILTERS));
            } else if (ACTION_DISCONNECT.equals(action)) {
                Bundle extras = intent.getExtras();
                disconnect(extras.getString(EXTRA_NAME));
            }
        }
        // START_STICKY asks the system to recreate the service after killing it, and that restart
        // delivers a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    @Override
    public void onDestroy() {
		for (Map.Entry<String, MqttConnection> connection : MqttManager.getWritableConnections(this).entrySet()) {
			connection.getValue().stop();
		}
		// Reuses the same PendingIntent, so this one-shot alarm 1500 ms later replaces the
		// repeating one and restarts the service. onCreate then registers the repeating alarm
		// again.
		mAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1500L, mPendingIntent);
        super.onDestroy();
    }

    private void connect(String connectionName, String serverUri, String apiKey, String clientId,
                         String[] topicFilters, int keepAliveInterval) {
    	// The database insert is the duplicate-name guard. When addConnection returns false,
    	// nothing is created or started.
    	if (new MqttConnectionsDB(this).addConnection(connectionName, serverUri, apiKey, clientId, topicFilters, keepAliveInterval)) {
	    	PartnerMqttConnection connection = new PartnerMqttConnection(connectionName, serverUri, apiKey, clientId, topicFilters, keepAliveInterval);
	    	// Registering the connection under its name lets later subscribe, unsubscribe and
	    	// disconnect intents, and onDestroy, find it.
	    	MqttManager.getWritableConnections(this).put(connectionName, connection);
			connection.start(this, persistence);
    	}
    	else {
    		Log.e(TAG, "connect : connection name '" + connectionName + "' is already exist.");
    	}
    }

    private void connect(String connectionName, String serverUri, String clientId, String[] topicFilters, int keepAliveInterval) {
    	if (new MqttConnectionsDB(this).addConnection(connectionName, serverUri, clientId, topicFilters, keepAliveInterval)) {
	    	GeneralMqttConnection connection = new GeneralMqttConnection(connectionName, serverUri, clientId, topicFilters, keepAliveInterval);
	    	MqttManager.getWritableConnections(this).put(connectionName, connection);
			connection.start(this, persistence);
    	}
    	else {
    		Log.e(TAG, "connect : connection name '" + connectionName + "' is already exist.");
    	}
    }

    private void subscribe(String connectionName, String[] topicFilters) {
    	// The database is updated before the live lookup, so the topics are stored even when no
    	// running connection has that name.
    	new MqttConnectionsDB(this).addTopic(connectionName, topicFilters);
    	MqttConnection connection = MqttManager.getWritableConnections(this).get(connectionName);
    	if (connection != null) {
    		connection.subscribe(topicFilters);
    	}
    	else {
    		Log.e(TAG, "subscribe : connection name '" + connectionName + "' is not exist.");
    	}
    }

    private void unsubscribe(String connectionName, String[] topicFilters) {
    	// The topics are removed from storage even when no running connection with that name
    	// exists.
    	new MqttConnectionsDB(this).removeTopic(connectionName, topicFilters);
    	MqttConnection connection = MqttManager.getWritableConnections(this).get(connectionName);
    	if (connection != null) {
    		connection.unsubscribe(topicFilters);
    	}
    	else {
    		Log.e(TAG, "unsubscribe : connection name '" + connectionName + "' is not exist.");
    	}
    }

    private void disconnect(String connectionName) {
    	// The stored row is dropped first. Removing the connection from the map also keeps
    	// onDestroy from stopping it a second time.
    	new MqttConnectionsDB(this).removeConnection(connectionName);
    	MqttConnection connection = MqttManager.getWritableConnections(this).remove(connectionName);
    	if (connection != null) {
    		connection.stop();
    	}
    	else {
    		Log.e(TAG, "disconnect : connection name '" + connectionName + "' is not exist.");
    	}
    }
}
