/*
 * Keeps one MQTT client connection to a broker alive on Android, reconnecting after failures and
 * on connectivity changes, and keeps a set of subscribed topic filters in step with requests.
 * start prepares persistence and connect options and registers a connectivity receiver; a
 * network-available broadcast then calls preConnect, which moves the state from waiting to
 * connecting and builds a fresh client. Subscribe and unsubscribe calls only queue orders in
 * mWaitingTopicOrders, and a handler runnable drains that queue, while the client's result
 * callbacks move confirmed filters into mTopicFilters or put failed orders back. Incoming messages
 * are re-sent as local broadcasts. reserveTopicOrder, getTopic, the topic runnable and the result
 * handlers all synchronize on this object.
 */
package so.partner.lib.android.mqtt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;

import so.partner.lib.android.utils.DeviceInfoUtils;
import so.partner.lib.android.utils.FileUtils;

class GeneralMqttConnection implements MqttConnection {

    private final static String TAG = GeneralMqttConnection.class.getSimpleName();

    /**
     * Wait in milliseconds before a failed connect is retried (2000 ms).
     */
    private final static long RESET_DELAY = 2 * 1000;
    /**
     * Wait in milliseconds before the topic runnable checks again while connecting or after it has
     * sent a batch (1000 ms).
     */
    private final static long TOPIC_MANAGE_DELAY = 1 * 1000;

    private final String NAME;
    private final String BROKER_SERVER_URI;
    private final String CLIENT_ID;
    /**
     * Set on the connect options, so per MQTT the broker keeps the session's subscriptions and
     * queued messages across reconnects.
     */
    private final boolean CLEAN_SESSION = false;
    private final int ALIVE_INTERVAL;

    private final Handler HANDLER;
    /**
     * Posted by onConnectFailed; it retries only when the network is up, otherwise the next
     * connectivity broadcast calls preConnect instead.
     */
    private final Runnable RESET_RUNNABLE = new Runnable() {
        @Override
        public void run() {
            if (DeviceInfoUtils.isNetworkAvailable(mContext)) {
                preConnect();
            }
        }
    };
    /**
     * Drains pending topic orders with one case per state: an empty queue clears
     * mPostedTopicRunnable so the next request posts it again; while connecting it waits 1 s; when
     * connected it sends one subscribe and one unsubscribe batch; in any other state it applies
     * the orders straight to mTopicFilters so the next connect subscribes them.
     */
    private final Runnable TOPIC_MANAGE_RUNNABLE = new Runnable() {
        @Override
        public void run() {
            // Holds the lock of reserveTopicOrder and the broker callbacks, so the queue and
            // mTopicFilters do not change during a pass.
            synchronized (GeneralMqttConnection.this) {
                if (mWaitingTopicOrders.size() == 0) {
                    mPostedTopicRunnable = false;
                    return;
                } else if (mState != STATE_CONNECTING) {
                    if (mState == STATE_CONNECTED) {
                        final HashSet<String> subscribedTopicFilterSet = new HashSet<>();
                        final HashSet<String> unsubscribedTopicFilterSet = new HashSet<>();

                        Iterator<Map.Entry<String, Boolean>> iterator = mWaitingTopicOrders.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String, Boolean> topicOrder = iterator.next();
                            // Each order leaves the queue before its request is sent; a failed
                            // request puts it back through putTopicFilter.
                            iterator.remove();
                            if (topicOrder.getValue()) {
                                subscribedTopicFilterSet.add(topicOrder.getKey());
                            } else {
                                unsubscribedTopicFilterSet.add(topicOrder.getKey());
                            }
                        }

                        subscribe(subscribedTopicFilterSet);
                        unsubscribe(unsubscribedTopicFilterSet);
                        // Runs again so orders added meanwhile, or put back after a failure, are
                        // picked up.
                        HANDLER.postDelayed(TOPIC_MANAGE_RUNNABLE, TOPIC_MANAGE_DELAY);
                    } else {
                        Iterator<Map.Entry<String, Boolean>> iterator = mWaitingTopicOrders.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String, Boolean> topicOrder = iterator.next();
                            iterator.remove();
                            if (topicOrder.getValue()) {
                                mTopicFilters.add(topicOrder.getKey());
                            } else {
                                mTopicFilters.remove(topicOrder.getKey());
                            }
                        }

                        // The queue is now empty, so the next pass clears the posted flag and
                        // stops.
                        HANDLER.post(TOPIC_MANAGE_RUNNABLE);
                    }
                } else {
                    HANDLER.postDelayed(TOPIC_MANAGE_RUNNABLE, TOPIC_MANAGE_DELAY);
                }
            }
        }
    };

    private Context mContext;
    private MqttAsyncClient mClient;
    private MqttConnectOptions mOpts;
    private MqttClientPersistence mPersistence;
    /**
     * Filters the broker has confirmed, or that the first subscribe after the next connect will
     * send.
     */
    private HashSet<String> mTopicFilters;
    /**
     * Pending orders, one per filter: true means subscribe, false unsubscribe; a later order for
     * the same filter replaces the earlier one.
     */
    private Hashtable<String, Boolean> mWaitingTopicOrders;
    /**
     * True while the topic runnable is scheduled, so reserveTopicOrder posts it only once.
     */
    private volatile boolean mPostedTopicRunnable;
    /**
     * One of the STATE_ codes from MqttConnection; the default 0 is STATE_WAIT_START, the only
     * state start accepts.
     */
    private volatile int mState;

    GeneralMqttConnection(String name, String serverUri, String clientId, String[] topicFilters, int aliveInterval) {
        NAME = name;
        BROKER_SERVER_URI = serverUri;
        CLIENT_ID = clientId;
        ALIVE_INTERVAL = aliveInterval;
        // A Handler made without a looper binds to the constructing thread's looper, so both
        // runnables run on that thread.
        HANDLER = new Handler();

        mTopicFilters = new HashSet<>();
        // Null and empty filters are skipped; a null array gives an empty set.
        if (topicFilters != null) {
            for (String topicFilter : topicFilters) {
                if (topicFilter != null && topicFilter.length() != 0) {
                    mTopicFilters.add(topicFilter);
                }
            }
        }
        mWaitingTopicOrders = new Hashtable<>();
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getBrokerUri() {
        return BROKER_SERVER_URI;
    }

    @Override
    public String getServerUri() {
        return BROKER_SERVER_URI;
    }

    @Override
    public String getClientId() {
        return CLIENT_ID;
    }

    @Override
    public synchronized String[] getTopic() {
        // Applies pending orders on top of the confirmed set, e.g. confirmed {a, b} with orders
        // {b: false, c: true} gives {a, c}; the array's order follows the HashSet and is not
        // fixed.
        HashSet<String> allTopicFilterSet = new HashSet<>();
        allTopicFilterSet.addAll(mTopicFilters);
        for (Map.Entry<String, Boolean> topicOrder : mWaitingTopicOrders.entrySet()) {
            if (topicOrder.getValue()) {
                allTopicFilterSet.add(topicOrder.getKey());
            } else {
                allTopicFilterSet.remove(topicOrder.getKey());
            }
        }
        return allTopicFilterSet.toArray(new String[0]);
    }

    @Override
    public String getConnectionType() {
        return MqttConnection.TYPE_GENERAL;
    }

    @Override
    public int getAliveInterval() {
        return ALIVE_INTERVAL;
    }

    @Override
    public int getState() {
        return mState;
    }

    /**
     * No connect happens here; it begins when the receiver sees the network come up. A null
     * context or a second call is logged and ignored.
     */
    @Override
    public void start(Context context, MqttClientPersistence mqttClientPersistence) {
        if (context == null) {
            Log.e(TAG, "start : context must not be null.");
            return;
        }

        if (mState != STATE_WAIT_START) {
            Log.e(TAG, "start : already started.");
            return;
        }

        mState = STATE_WAIT_CONNECTING;
        mContext = context;
        // Without a given persistence, file persistence in a private app directory is used,
        // falling back to memory persistence if it cannot be created.
        if (mqttClientPersistence == null) {
            try {
                mPersistence = new MqttDefaultFilePersistence(context.getDir(MqttService.TAG, Context.MODE_PRIVATE).getAbsolutePath());
            } catch (Exception e) {
                FileUtils.writeMessageToFile(mContext, e);
                e.printStackTrace();
                mPersistence = new MemoryPersistence();
            }
        } else {
            mPersistence = mqttClientPersistence;
        }
        mOpts = new MqttConnectOptions();
        mOpts.setCleanSession(CLEAN_SESSION);
        mOpts.setKeepAliveInterval(ALIVE_INTERVAL);

        context.registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Cancels a pending retry; only STATE_WAIT_CONNECTING moves on, so broadcasts that arrive
     * while connecting, connected or stopped do nothing.
     */
    private void preConnect() {
        HANDLER.removeCallbacks(RESET_RUNNABLE);
        if (mState == STATE_WAIT_CONNECTING) {
            mState = STATE_CONNECTING;
            connect();
        }
    }

    private void connect() {
        // connectionLost and preConnect both set STATE_CONNECTING before calling, so a connect
        // only starts from those paths.
        if (mState != STATE_CONNECTING) {
            return;
        }

        try {
            // A new client is made on every attempt, including reconnects after connectionLost;
            // the one before it is closed first.
            if (mClient != null) {
                try {
                    mClient.close();
                } catch (Exception e) {
                    FileUtils.writeMessageToFile(mContext, e);
                }
            }
            mClient = new MqttAsyncClient(BROKER_SERVER_URI, CLIENT_ID, mPersistence, new AlarmPingSender(mContext, this));
            // Makes this object receive connectionLost and messageArrived for the new client.
            mClient.setCallback(this);
            mClient.connect(mOpts, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.i(TAG, NAME + " : mqtt connect success");
                    // stop was called while the connect was in flight; stopping again disconnects
                    // the client that has just connected.
                    if (mState == STATE_STOPPING || mState == STATE_STOPED) {
                        stop();
                        return;
                    }

                    if (mTopicFilters.size() > 0) {
                        try {
                            // The zero-filled QoS array subscribes every filter at QoS 0.
                            mClient.subscribe(mTopicFilters.toArray(new String[0]), new int[mTopicFilters.size()],
                                    null, new IMqttActionListener() {
                                        @Override
                                        public void onSuccess(IMqttToken asyncActionToken) {
                                            Log.i(TAG, NAME + " : mqtt subscribe success");
                                            if (mState == STATE_STOPPING || mState == STATE_STOPED) {
                                                stop();
                                                return;
                                            }

                                            // Only a connect still in progress becomes connected,
                                            // so a state changed by stop meanwhile is not
                                            // overwritten.
                                            if (mState == STATE_CONNECTING) {
                                                mState = STATE_CONNECTED;
                                            }
                                        }

                                        @Override
                                        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                                            Log.e(TAG, NAME + " : mqtt subscribe fail", exception);
                                            FileUtils.writeMessageToFile(mContext, exception);

                                            try {
                                                // A failed initial subscribe drops the connection
                                                // and, through onConnectFailed, schedules a full
                                                // retry.
                                                mClient.disconnect();
                                            } catch (Exception e) {
                                                FileUtils.writeMessageToFile(mContext, e);
                                            }
                                            onConnectFailed();
                                        }
                                    });
                        } catch (Exception e) {
                            Log.e(TAG, NAME + " : mqtt subscribe fail", e);
                            FileUtils.writeMessageToFile(mContext, e);

                            try {
                                mClient.disconnect();
                            } catch (Exception e2) {
                                FileUtils.writeMessageToFile(mContext, e2);
                            }
                            onConnectFailed();
                        }
                    } else if (mState == STATE_CONNECTING) {
                        mState = STATE_CONNECTED;
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.e(TAG, NAME + " : mqtt connect fail", exception);
                    FileUtils.writeMessageToFile(mContext, exception);
                    onConnectFailed();
                }
            });
        } catch (Exception e) {
            Log.e(TAG, NAME + " : mqtt connect fail", e);
            FileUtils.writeMessageToFile(mContext, e);
            onConnectFailed();
        }
    }

    @Override
    public void subscribe(String[] topicFilters) {
        reserveTopicOrder(topicFilters, true);
    }

    @Override
    public void unsubscribe(String[] topicFilters) {
        reserveTopicOrder(topicFilters, false);
    }

    /**
     * Compares each filter with the confirmed set: a request that matches it cancels any opposite
     * pending order instead of queueing one. With confirmed {a}, subscribing a removes a pending
     * a: false, while unsubscribing a queues a: false.
     */
    private synchronized void reserveTopicOrder(String[] topicFilters, boolean isSubscribe) {
        if (topicFilters == null) {
            return;
        }
        for (String topicFilter : topicFilters) {
            if (topicFilter != null && topicFilter.length() != 0) {
                if (isSubscribe != mTopicFilters.contains(topicFilter)) {
                    mWaitingTopicOrders.put(topicFilter, isSubscribe);
                } else {
                    mWaitingTopicOrders.remove(topicFilter);
                }
            }
        }
        // Posts the runnable only if it is not already scheduled; it clears the flag itself once
        // the queue is empty.
        if (!mPostedTopicRunnable) {
            mPostedTopicRunnable = true;
            HANDLER.post(TOPIC_MANAGE_RUNNABLE);
        }
    }

    @Override
    public void stop() {
        mState = STATE_STOPPING;
        try {
            mContext.unregisterReceiver(mConnectivityReceiver);
        } catch (Exception e) {
            FileUtils.writeMessageToFile(mContext, e);
        }

        try {
            mClient.disconnect();
        } catch (Exception e) {
            FileUtils.writeMessageToFile(mContext, e);
        }
        mState = STATE_STOPED;
    }

    private void onConnectFailed() {
        // Only a connect in progress goes back to waiting and schedules RESET_RUNNABLE, so
        // failures reported after stop or a later state change do not restart anything.
        if (mState == STATE_CONNECTING) {
            mState = STATE_WAIT_CONNECTING;
            HANDLER.postDelayed(RESET_RUNNABLE, RESET_DELAY);
        }
    }

    private boolean isConnected() {
        if (mClient != null && mClient.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Acts only on a live connection: setting STATE_CONNECTING lets connect pass its check and
     * build a new client, which resubscribes every filter in mTopicFilters.
     */
    @Override
    public void connectionLost(Throwable cause) {
        Log.e(TAG, NAME + " : connectionLost(" + cause.getMessage() + ")");
        FileUtils.writeMessageToFile(mContext, cause);
        if (mState == STATE_CONNECTED) {
            mState = STATE_CONNECTING;
            if (isConnected()) {
                try {
                    mClient.disconnect();
                } catch (Exception e) {
                    FileUtils.writeMessageToFile(mContext, e);
                }
            }
            connect();
        }
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        Log.d(TAG, NAME + " : Topic:\t" + topic + " Message:\t" + new String(message.getPayload()) +
                " QoS:\t" + message.getQos());

        // The package name as category limits delivery to receivers filtering on this app's
        // category; the extras carry the event kind, connection name, topic and raw payload.
        Intent intent = new Intent(MqttReceiver.ACTION_MQTT_EVENT);
        intent.addCategory(mContext.getPackageName());
        intent.putExtra("event", "message_arrived");
        intent.putExtra("name", NAME);
        intent.putExtra("topic", topic);
        intent.putExtra("payload", message.getPayload());
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {

    }

    /**
     * Sends one subscribe for the whole batch; success moves the filters into mTopicFilters, and
     * failure, reported at once or later, puts the orders back in the queue.
     */
    private void subscribe(final HashSet<String> subscribedTopicFilterSet) {
        if (subscribedTopicFilterSet.size() > 0) {
            try {
                mClient.subscribe(subscribedTopicFilterSet.toArray(new String[0]), new int[subscribedTopicFilterSet.size()], null,
                        new IMqttActionListener() {
                            @Override
                            public void onSuccess(IMqttToken asyncActionToken) {
                                removeTopicFilter(subscribedTopicFilterSet, true);
                            }

                            @Override
                            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                                putTopicFilter(subscribedTopicFilterSet, true, exception);
                            }
                        });
            } catch (MqttException e) {
                putTopicFilter(subscribedTopicFilterSet, true, e);
            }
        }
    }

    /**
     * Same pattern as the subscribe batch, removing the filters from mTopicFilters on success.
     */
    private void unsubscribe(final HashSet<String> unsubscribedTopicFilterSet) {
        if (unsubscribedTopicFilterSet.size() > 0) {
            try {
                mClient.unsubscribe(unsubscribedTopicFilterSet.toArray(new String[0]), null,
                        new IMqttActionListener() {
                            @Override
                            public void onSuccess(IMqttToken asyncActionToken) {
                                removeTopicFilter(unsubscribedTopicFilterSet, false);
                            }

                            @Override
                            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                                putTopicFilter(unsubscribedTopicFilterSet, false, exception);
                            }
                        });
            } catch (MqttException e) {
                putTopicFilter(unsubscribedTopicFilterSet, false, e);
            }
        }
    }

    /**
     * Applies a confirmed batch, then drops only pending orders that now match it, keeping
     * opposite orders queued after the batch was sent. Example: subscribe {a} succeeds while a:
     * false is waiting, so a is added and a: false stays for the next pass; a waiting a: true
     * would be dropped.
     */
    private synchronized void removeTopicFilter(HashSet<String> topicFilterSet, boolean isSubscribe) {
        if (isSubscribe) {
            Log.i(TAG, NAME + " : mqtt subscribe success");
            mTopicFilters.addAll(topicFilterSet);
        } else {
            Log.i(TAG, NAME + " : mqtt unsubscribe success");
            mTopicFilters.removeAll(topicFilterSet);
        }
        for (String topicFilter : topicFilterSet) {
            if (mWaitingTopicOrders.containsKey(topicFilter)) {
                boolean isDelete;
                if (!isSubscribe) {
                    isDelete = !mWaitingTopicOrders.get(topicFilter);
                } else {
                    isDelete = mWaitingTopicOrders.get(topicFilter);
                }
                if (isDelete) {
                    mWaitingTopicOrders.remove(topicFilter);
                }
            }
        }
    }

    /**
     * Puts failed orders back unless a newer order for the same filter arrived meanwhile, so the
     * later request wins.
     */
    private synchronized void putTopicFilter(HashSet<String> topicFilterSet, boolean isSubscribe, Throwable exception) {
        Log.e(TAG, NAME + " : mqtt " + (isSubscribe ? "subscribe" : "unsubscribe") + " fail", exception);
        FileUtils.writeMessageToFile(mContext, exception);
        for (String topicFilter : topicFilterSet) {
            if (!mWaitingTopicOrders.containsKey(topicFilter)) {
                mWaitingTopicOrders.put(topicFilter, isSubscribe);
            }
        }
    }

    /**
     * Every connectivity broadcast with the network up tries preConnect, which ignores it unless
     * the connection is waiting.
     */
    private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                Log.i(TAG, "Connectivity Changed");

                if (DeviceInfoUtils.isNetworkAvailable(context)) {
                    preConnect();
                }
            }
        }
    };

    /**
     * Sends to the first entry of getTopic, whose order follows a HashSet, so with several filters
     * the chosen topic is not fixed. No filters, or an exception when sending, gives a
     * PUBLISH_FAIL broadcast; no success broadcast is sent here.
     */
    @Override
    public void publish(String message){
        // As in PartnerMqttConnection, nothing is sent before the first connect.
        if (mClient == null) {
            return;
        }
        String[] topics = getTopic();
        if (topics.length == 0) {
            broadcastPublishFail();
            return;
        }
        try {
            mClient.publish(topics[0], new MqttMessage(message.getBytes()));
        } catch (MqttPersistenceException e) {
            e.printStackTrace();
            broadcastPublishFail();
        } catch (MqttException e) {
            e.printStackTrace();
            broadcastPublishFail();
        }
    }

    /**
     * Uses the same package-name category as messageArrived so only this app's receivers get it.
     */
    private void broadcastPublishFail() {
        Intent intent = new Intent(ACTION_PUBLISH_FAIL);
        intent.addCategory(mContext.getPackageName());
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

}
