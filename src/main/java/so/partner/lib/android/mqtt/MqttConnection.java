/*
 * Contract shared by the MQTT connection kinds: identity getters, start and stop, topic requests
 * and publishing, with the state codes and broadcast actions they use. It extends the Paho
 * MqttCallback interface, so an implementation receives its own client's connection-lost, message
 * and delivery events.
 */
package so.partner.lib.android.mqtt;

import android.content.Context;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;

public interface MqttConnection extends MqttCallback {

    /**
     * Lifecycle order: start sets WAIT_CONNECTING, a connect attempt CONNECTING, success
     * CONNECTED; stop passes through STOPPING to STOPED.
     */
    final static int STATE_WAIT_START = 0;
    final static int STATE_WAIT_CONNECTING = 1;
    final static int STATE_CONNECTING = 2;
    final static int STATE_CONNECTED = 3;
    final static int STATE_STOPPING = 4;
    final static int STATE_STOPED = 5;

    /**
     * Values returned by getConnectionType.
     */
    final static String TYPE_PARTNER = "partner";
    final static String TYPE_GENERAL = "general";

    /**
     * Publish broadcast after message send success.
     */
    final static String ACTION_PUBLISH_SUCCESS = "PUBLISH_SUCCESS";

    /**
     * Publish broadcast after message send fail.
     */
    final static String ACTION_PUBLISH_FAIL = "PUBLISH_FAIL";

    String getName();

    String getBrokerUri();

    @Deprecated
    String getServerUri();

    String getClientId();

    String[] getTopic();
    
    /**
     * 连接类型
     */
    String getConnectionType();

    int getAliveInterval();

    int getState();

    void start(Context context, MqttClientPersistence persistence);

    void subscribe(String[] topicFilters);

    void unsubscribe(String[] topicFilters);

    void stop();
    
    void publish(String message);
}
