/*
 * Keeps one MQTT session to a broker alive on Android, reconnecting on its own and reporting
 * events as local broadcasts. start prepares persistence and connect options and listens for
 * connectivity changes. Network availability or a timer then drives preConnect and connect; any
 * failure runs disconnect, close and reConnect, which move the state field from WAITING through
 * CONNECTING to CONNECTED and back again. stop pushes the same chain toward STOPPED. Topic changes
 * are queued by reserveTopicOrder and applied by a handler runnable that sends them to the broker
 * only while connected, and broker callbacks fold the results into the confirmed topic set.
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

/**
 * Implements MqttConnection for one named account; NAME is also the MQTT user name and the key
 * used in broadcasts, the connections database and the manager's table.
 */
class PartnerMqttConnection implements MqttConnection {

	private static final String TAG = PartnerMqttConnection.class
			.getSimpleName();
	/**
	 * Reason code checked in the connect failure callback; a match removes this connection for
	 * good instead of retrying.
	 */
	private static final int CONNACK_BANNED = 240;

	private final String NAME;
	private final String BROKER_URI;
	@Deprecated
	private final String SERVER_URI;
	private final String API_KEY;
	private final String CLIENT_ID;
	/**
	 * Sessions are not clean, so the broker keeps subscriptions and queued messages across
	 * reconnects under the same client id.
	 */
	private final boolean CLEAN_SESSION = false;
	private final int ALIVE_INTERVAL;
	/**
	 * Created in the constructor, so it posts to the Looper of the constructing thread; every
	 * runnable below runs there.
	 */
	private final Handler HANDLER;

	private Context mContext;
	private MqttAsyncClient mClient;
	private MqttClientPersistence mPersistence;
	private MqttConnectOptions mOpts;
	private AlarmPingSender mAlarmPingSender;
	@Deprecated
	private String mBrokerUri;

	/**
	 * RESET_DELAY is the wait after a restart from STOPPED; RECONNECT_DELAY is the retry gap after
	 * a failed or dropped attempt.
	 */
	private final static long RESET_DELAY = 2 * 1000L;
	private final static long RECONNECT_DELAY = 500L;
	/**
	 * Retry entry point: without a network it does nothing, and the connectivity receiver triggers
	 * the next preConnect instead.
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
	 * Period of the topic runnable while it waits for CONNECTING to end or for in-flight subscribe
	 * results.
	 */
	private static final long TOPIC_MANAGE_DELAY = 1000L;
	/** subscribe = true, unsubscribe = false */
	private Hashtable<String, Boolean> mWaitingTopicOrders;
	/**
	 * True while the topic runnable is posted or repeating, so reserveTopicOrder posts it at most
	 * once; only the runnable clears it, on finding the queue empty.
	 */
	private volatile boolean mPostedTopicRunnable;
	private final Runnable TOPIC_MANAGE_RUNNABLE = new Runnable() {
		@Override
		public void run() {
			// Holds the lock of reserveTopicOrder and the broker callbacks, so the queue and
			// mTopicFilters do not change during a pass.
			synchronized (PartnerMqttConnection.this) {
				if (mWaitingTopicOrders.size() == 0) {
					mPostedTopicRunnable = false;
					return;
				}

				// While connecting, orders are kept and checked again every TOPIC_MANAGE_DELAY
				// until the state settles.
				if (mState == STATE_CONNECTING) {
					HANDLER.postDelayed(TOPIC_MANAGE_RUNNABLE, TOPIC_MANAGE_DELAY);
				} else if (mState == STATE_CONNECTED) {
					// Drains every queued order into one subscribe batch and one unsubscribe
					// batch; mTopicFilters changes only later, in the broker callbacks.
					HashSet<String> subscribeTopicFilterSet = new HashSet<String>();
					HashSet<String> unsubscribeTopicFilterSet = new HashSet<String>();
					HashSet<String> formattedSubscribeTopicFilterSet = new HashSet<String>();
					HashSet<String> formattedUnsubscribeTopicFilterSet = new HashSet<String>();

					// Iterates a copy because entries are removed from the table inside the loop.
					for (Map.Entry<String, Boolean> topicOrder : new HashSet<Map.Entry<String, Boolean>>(
							mWaitingTopicOrders.entrySet())) {
						String topicFilter = topicOrder.getKey();

						if (topicOrder.getValue().booleanValue()) {
							addSubscribedTopic(subscribeTopicFilterSet,
									formattedSubscribeTopicFilterSet, topicFilter);
						} else {
							addUnsubscribedTopic(unsubscribeTopicFilterSet,
									formattedUnsubscribeTopicFilterSet, topicFilter);
						}
						// Removed only after the value is read: Hashtable.remove clears the entry's value.
						mWaitingTopicOrders.remove(topicOrder.getKey());
					}

					subscribe(formattedSubscribeTopicFilterSet,
							subscribeTopicFilterSet);
					unsubscribe(formattedUnsubscribeTopicFilterSet,
							unsubscribeTopicFilterSet);

					// Keeps polling so orders re-queued by failed requests, or added meanwhile,
					// are sent on a later pass.
					HANDLER.postDelayed(TOPIC_MANAGE_RUNNABLE, TOPIC_MANAGE_DELAY);
				} else {
					// With no live session (idle, waiting, stopping, stopped) orders go straight
					// into mTopicFilters, which connect subscribes in full on the next session.
					for (Map.Entry<String, Boolean> topicOrder : new HashSet<Map.Entry<String, Boolean>>(
							mWaitingTopicOrders.entrySet())) {
						if (topicOrder.getValue().booleanValue()) {
							mTopicFilters.add(topicOrder.getKey());
						} else {
							mTopicFilters.remove(topicOrder.getKey());
						}
						mWaitingTopicOrders.remove(topicOrder.getKey());
					}

					// Posted again at once; the next pass finds the queue empty and clears the
					// posted flag.
					HANDLER.post(TOPIC_MANAGE_RUNNABLE);
				}
			}
		}
	};

	/**
	 * start moves IDLE to WAITING, preConnect moves WAITING to CONNECTING, onConnectingSuccess
	 * moves it to CONNECTED; reConnect returns CONNECTING to WAITING and STOPPING to STOPPED.
	 */
	private static final int STATE_IDLE = 0x00;
	/** waiting for network to connect */
	private static final int STATE_WAITING = 0x01;
	private static final int STATE_CONNECTING = 0x02;
	private static final int STATE_CONNECTED = 0x03;
	private static final int STATE_STOPPING = 0x04;
	private static final int STATE_STOPPED = 0x05;
	/**
	 * Written and read both on the handler thread and in Paho callbacks; volatile makes each write
	 * visible across them.
	 */
	private volatile int mState;

	/**
	 * Filters the broker has confirmed, or that the next connect will subscribe; pending changes
	 * live in mWaitingTopicOrders.
	 */
	private HashSet<String> mTopicFilters;

	/**
	 * Only stores configuration; nothing connects until start is called with a context.
	 */
	PartnerMqttConnection(String name, String brokerUri, String apiKey,
			String clientId, String[] topicFilters, int aliveInterval) {
		Log.i(TAG, "PartnerMqttConnection = " + this);
		NAME = name;
		BROKER_URI = brokerUri;
		SERVER_URI = brokerUri;
		API_KEY = apiKey;
		CLIENT_ID = clientId;
		ALIVE_INTERVAL = aliveInterval;
		HANDLER = new Handler();

		// Null and empty filters are dropped, and duplicates collapse in the set.
		mTopicFilters = new HashSet<String>();
		if (topicFilters != null) {
			for (String topicFilter : topicFilters) {
				if (topicFilter != null && topicFilter.length() != 0) {
					mTopicFilters.add(topicFilter);
				}
			}
		}

		mWaitingTopicOrders = new Hashtable<String, Boolean>();
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getBrokerUri() {
		return BROKER_URI;
	}

	@Override
	public String getServerUri() {
		return SERVER_URI;
	}

	@Override
	public String getClientId() {
		return CLIENT_ID;
	}

	/**
	 * Returns topics as they will be once queued orders apply: confirmed {a,b} with pending
	 * {b=false, c=true} gives {a,c}, in the set's order.
	 */
	@Override
	public synchronized String[] getTopic() {
		HashSet<String> allTopicFilterSet = new HashSet<String>();
		allTopicFilterSet.addAll(mTopicFilters);

		for (Map.Entry<String, Boolean> topicOrder : mWaitingTopicOrders.entrySet()) {
			if (topicOrder.getValue().booleanValue()) {
				allTopicFilterSet.add(topicOrder.getKey());
			} else {
				allTopicFilterSet.remove(topicOrder.getKey());
			}
		}

		return allTopicFilterSet.toArray(new String[0]);
	}

	@Override
	public String getConnectionType() {
		return "partner";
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
	 * Only IDLE does full setup. STOPPING resumes as CONNECTING, so the in-flight disconnect ends
	 * in close and a retry rather than STOPPED; STOPPED waits RESET_DELAY before retrying; other
	 * states log and return. Each accepted path registers the connectivity receiver again, which
	 * stop unregisters.
	 */
	@Override
	public void start(Context context, MqttClientPersistence persistence) {
		if (context == null) {
			Log.e(TAG, "start : context must not be null.");
			return;
		}

		mContext = context;

		if (mState == STATE_IDLE) {
			mState = STATE_WAITING;

			if (persistence == null) {
				try {
					// File persistence in a private app directory; if it cannot be created,
					// messages are kept in memory only.
					mPersistence = new MqttDefaultFilePersistence(context.getDir(MqttService.TAG, Context.MODE_PRIVATE).getAbsolutePath());
				} catch (Exception e) {
					FileUtils.writeMessageToFile(mContext, e);
					e.printStackTrace();
					mPersistence = new MemoryPersistence();
				}
			} else {
				mPersistence = persistence;
			}

			mOpts = new MqttConnectOptions();
			mOpts.setCleanSession(CLEAN_SESSION);
			mOpts.setKeepAliveInterval(ALIVE_INTERVAL);
			mOpts.setUserName(NAME);
			try {
				// A null API key reaches the catch and is sent as an empty password.
				mOpts.setPassword(API_KEY.toCharArray());
			} catch (NullPointerException e) {
				FileUtils.writeMessageToFile(mContext, e);
				mOpts.setPassword(new char[0]);
			}
			context.registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		} else if (mState == STATE_STOPPING) {
			mState = STATE_CONNECTING;
			context.registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		} else if (mState == STATE_STOPPED) {
			mState = STATE_WAITING;
			mBrokerUri = null;

			HANDLER.postDelayed(RESET_RUNNABLE, RESET_DELAY);

			context.registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		} else {
			Log.e(TAG, "start : already started.");
		}
	}

	private void preConnect() {
		// Drops a pending timer retry so a connectivity event and the timer do not both start an
		// attempt; the WAITING check lets only one caller through.
		HANDLER.removeCallbacks(RESET_RUNNABLE);

		Log.i(TAG, "onPreConnect() mState = " + mState);
		if (mState == STATE_WAITING) {
			mState = STATE_CONNECTING;

			checkConnectionData();
		}
	}

	private void checkConnectionData() {
		if (DeviceInfoUtils.isNetworkAvailable(mContext)) {
			connect();
		}
	}

	private void connect() {
		Log.i(TAG, "onConnect() mState = " + mState);
		if (mState != STATE_CONNECTING) {
			Log.i(TAG, "STATE_CONNECTING");
			return;
		}

		// A still-connected client is torn down first; disconnect, close and reConnect bring the
		// state back to WAITING, and a fresh attempt runs after RECONNECT_DELAY.
		if (isConnected()) {
			Log.i(TAG, "already Connected");
			/** Drop this connecting work below, disconnect() and reConnect() */
			disconnect();
			return;
		}

		try {
			// A leftover client that is not connected is closed, which nulls it and schedules the
			// retry that builds a new one.
			if (mClient != null) {
				close();
			} else {
				mAlarmPingSender = new AlarmPingSender(mContext, this);
				mClient = new MqttAsyncClient(BROKER_URI, CLIENT_ID,
						mPersistence, mAlarmPingSender);

				// Routes connectionLost, messageArrived and deliveryComplete to this object.
				mClient.setCallback(this);
				mClient.connect(mOpts, null, new IMqttActionListener() {
					@Override
					public void onSuccess(IMqttToken asyncActionToken) {
						Log.i(TAG, NAME + " : mqtt connect success");

						try {
							if (mTopicFilters.size() > 0) {
								// Resubscribes every confirmed filter at QoS 0, since the int
								// array is zero-filled; CONNECTED is reached only after this
								// succeeds.
								mClient.subscribe(
										mTopicFilters
												.toArray(new String[mTopicFilters
														.size()]),
										new int[mTopicFilters.size()], null,
										new IMqttActionListener() {
											@Override
											public void onSuccess(
													IMqttToken asyncActionToken) {
												Log.i(TAG,
														NAME
																+ " : mqtt subscribe success");
												onConnectingSuccess();
											}

											@Override
											public void onFailure(
													IMqttToken asyncActionToken,
													Throwable exception) {
												Log.e(TAG,
														NAME
																+ " : mqtt subscribe fail",
														exception);
												FileUtils
														.writeMessageToFile(
																mContext,
																exception);
												// A failed resubscribe tears the session down, which
												// ends in a new attempt.
												disconnect();
											}
										});
							} else {
								Log.i(TAG, NAME + " : mqtt connecting success");
								onConnectingSuccess();
							}
						} catch (Exception e) {
							Log.e(TAG, NAME + " : mqtt subscribe fail", e);
							FileUtils.writeMessageToFile(mContext, e);
							disconnect();
						}
					}

					@Override
					public void onFailure(IMqttToken asyncActionToken,
							Throwable exception) {
						Log.e(TAG, NAME + " : mqtt connect fail", exception);
						FileUtils.writeMessageToFile(mContext, exception);

						// Banned: reports the error, deletes the connection from the database and
						// the manager's table, and stops; any other failure closes the client and
						// retries.
						if (asyncActionToken.getException() != null
								&& asyncActionToken.getException()
										.getReasonCode() == CONNACK_BANNED) {
							broadcastError("CONNACK_BANNED");
							new MqttConnectionsDB(mContext)
									.removeConnection(NAME);
							MqttManager.getWritableConnections(mContext)
									.remove(NAME);
							stop();
						} else {
							mBrokerUri = null;
							close();
						}
					}
				});
			}
		} catch (Exception e) {
			Log.e(TAG, NAME + " : mqtt connect fail", e);
			FileUtils.writeMessageToFile(mContext, e);
			mBrokerUri = null;
			close();
		}
	}

	private void onConnectingSuccess() {
		// stop may have been called while the connect was in flight; calling it again tears the
		// fresh session down.
		if (mState == STATE_STOPPING || mState == STATE_STOPPED) {
			stop();
		} else if (mState == STATE_CONNECTING) {
			mState = STATE_CONNECTED;

			Intent intent = new Intent(MqttReceiver.ACTION_MQTT_EVENT);
			intent.addCategory(mContext.getPackageName());
			intent.putExtra("event", "connected");
			intent.putExtra("name", NAME);
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
		}
	}

	private void disconnect() {
		// Acts only in CONNECTING or STOPPING; connectionLost switches CONNECTED to CONNECTING
		// before calling it, or the call would return at once.
		if (mState != STATE_CONNECTING && mState != STATE_STOPPING) {
			return;
		}

		try {
			if (mAlarmPingSender != null) {
				mAlarmPingSender.stop();
				mAlarmPingSender = null;
			}

			// Success continues to close; failure skips close and goes straight to reConnect with
			// mClient still set, which the next connect then closes.
			mClient.disconnect(null, new IMqttActionListener() {
				@Override
				public void onSuccess(IMqttToken asyncActionToken) {
					Log.i(TAG, NAME + " : mqtt disconnect success");
					close();
				}

				@Override
				public void onFailure(IMqttToken asyncActionToken,
						Throwable exception) {
					Log.e(TAG, NAME + " : mqtt disconnect fail", exception);
					FileUtils.writeMessageToFile(mContext, exception);
					reConnect();
				}
			});
		} catch (Exception e) {
			Log.e(TAG, NAME + " : mqtt disconnect fail", e);
			FileUtils.writeMessageToFile(mContext, e);
			reConnect();
		}
	}

	private void close() {
		// Same state guard as disconnect. Closing always ends by nulling mClient and calling
		// reConnect, which either schedules a retry or finishes the stop.
		if (mState != STATE_CONNECTING && mState != STATE_STOPPING) {
			return;
		}

		try {
			mClient.close();
			Log.i(TAG, NAME + " : mqtt close success");
		} catch (Exception e) {
			Log.e(TAG, NAME + " : mqtt close fail", e);
			FileUtils.writeMessageToFile(mContext, e);
		}

		if (mAlarmPingSender != null) {
			mAlarmPingSender.stop();
			mAlarmPingSender = null;
		}

		mClient = null;

		reConnect();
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
	 * Queues only real changes: with confirmed {a}, subscribe(a) drops any pending order for a,
	 * while unsubscribe(a) queues a=false. A later request for a topic replaces its earlier order.
	 */
	private synchronized void reserveTopicOrder(String[] topicFilters,
			boolean subscribe) {
		if (topicFilters == null) {
			return;
		}

		for (String topicFilter : topicFilters) {
			if (topicFilter == null || topicFilter.length() == 0) {
				continue;
			}

			if (subscribe != mTopicFilters.contains(topicFilter)) {
				mWaitingTopicOrders.put(topicFilter, subscribe);
			} else {
				mWaitingTopicOrders.remove(topicFilter);
			}
		}

		// Starts the runnable only if it is not already cycling.
		if (!mPostedTopicRunnable) {
			mPostedTopicRunnable = true;
			HANDLER.post(TOPIC_MANAGE_RUNNABLE);
		}
	}

	@Override
	public void stop() {
		// Set first so disconnect and close see STOPPING and reConnect ends in STOPPED instead of
		// retrying.
		mState = STATE_STOPPING;

		try {
			// Unregistering a receiver that is not registered throws, as on a second stop; the
			// exception is only written to file.
			mContext.unregisterReceiver(mConnectivityReceiver);
		} catch (Exception e) {
			FileUtils.writeMessageToFile(mContext, e);
		}
		disconnect();
	}

	private void reConnect() {
		// CONNECTING goes back to WAITING with a timed retry; STOPPING settles in STOPPED; other
		// states are left unchanged.
		if (mState == STATE_CONNECTING) {
			mState = STATE_WAITING;

			HANDLER.postDelayed(RESET_RUNNABLE, RECONNECT_DELAY);
		} else if (mState == STATE_STOPPING) {
			mState = STATE_STOPPED;
		}
	}

	private boolean isConnected() {
		return (mClient != null && mClient.isConnected());
	}

	private void broadcastMessage(String topic, byte[] payload) {
		Intent intent = new Intent(MqttReceiver.ACTION_MQTT_EVENT);
		intent.addCategory(mContext.getPackageName());
		intent.putExtra("event", "message_arrived");
		intent.putExtra("name", NAME);
		// Topics are shown relative to CLIENT_ID: "abc" gives "" and "abc/news" gives "news".
		// Only the leading "abc/" is stripped.
		if (topic.equals(CLIENT_ID)) {
			intent.putExtra("topic", "");
		} else {
			intent.putExtra("topic", topic.startsWith(CLIENT_ID + "/") ? topic.substring(CLIENT_ID.length() + 1) : topic);
		}
		intent.putExtra("payload", payload);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}

	private void broadcastError(String errorCode) {
		Intent intent = new Intent(MqttReceiver.ACTION_MQTT_EVENT);
		intent.addCategory(mContext.getPackageName());
		intent.putExtra("event", "error");
		intent.putExtra("name", NAME);

		// Codes outside this list are reported as OTHER_ERROR.
		if ("NETWORK_ERROR".equals(errorCode)
				|| "BAD_PARAMETERS".equals(errorCode)
				|| "WRONG_API_KEY".equals(errorCode)
				|| "ALL_BROKER_IS_BUSY".equals(errorCode)
				|| "CONNACK_BANNED".equals(errorCode)) {
			intent.putExtra("error_code", errorCode);
		} else {
			intent.putExtra("error_code", "OTHER_ERROR");
		}

		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}

	@Override
	public void connectionLost(Throwable why) {
		Intent intent = new Intent(MqttReceiver.ACTION_MQTT_EVENT);
		intent.addCategory(mContext.getPackageName());
		intent.putExtra("event", "connection_lost");
		intent.putExtra("name", NAME);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
		Log.e(TAG, NAME + " : connectionLost(" + why.getMessage() + ")");
		FileUtils.writeMessageToFile(mContext, why);

		// Only a live session triggers teardown and retry; a loss in any other state is just
		// reported.
		if (mState == STATE_CONNECTED) {
			mState = STATE_CONNECTING;
			disconnect();
		}
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken messageToken) {

	}

	@Override
	public void messageArrived(String topic, MqttMessage message)
			throws Exception {
		// The payload is decoded with the platform default charset for the log only; the raw bytes
		// are broadcast.
		Log.d(TAG, NAME + " : Topic:\t" + topic + " Message:\t"
				+ new String(message.getPayload()) + " QoS:\t"
				+ message.getQos());
		broadcastMessage(topic, message.getPayload());
	}

	/**
	 * Both sets get the same filter unchanged; subscribe sends the second and hands the first to
	 * its callbacks to update mTopicFilters.
	 */
	private void addSubscribedTopic(HashSet<String> subscribeTopicFilterSet,
			HashSet<String> formattedSubscribeTopicFilterSet, String topic) {
		subscribeTopicFilterSet.add(topic);
		formattedSubscribeTopicFilterSet.add(topic);
	}

	private void addUnsubscribedTopic(
			HashSet<String> unSubscribeTopicFilterSet,
			HashSet<String> formattedUnsubscribeTopicFilterSet, String topic) {
		unSubscribeTopicFilterSet.add(topic);
		formattedUnsubscribeTopicFilterSet.add(topic);
	}

	private void subscribe(
			HashSet<String> formattedSubscribeTopicFilterSet,
			final HashSet<String> subscribeTopicFilterSet) {
		// Every filter at QoS 0; success confirms the batch into mTopicFilters, while failure or a
		// thrown MqttException re-queues it.
		if (formattedSubscribeTopicFilterSet.size() > 0) {
			try {
				mClient.subscribe(
						formattedSubscribeTopicFilterSet.toArray(new String[0]),
						new int[formattedSubscribeTopicFilterSet.size()], null,
						new IMqttActionListener() {
							@Override
							public void onSuccess(IMqttToken asyncActionToken) {
								removeTopicFilter(subscribeTopicFilterSet, true);
							}

							@Override
							public void onFailure(IMqttToken asyncActionToken,
									Throwable exception) {
								putTopicFilter(subscribeTopicFilterSet, true,
										exception);
							}
						});
			} catch (MqttException e) {
				putTopicFilter(subscribeTopicFilterSet, true, e);
			}
		}
	}

	private void unsubscribe(
			HashSet<String> formattedUnsubscribeTopicFilterSet,
			final HashSet<String> unsubscribeTopicFilterSet) {
		// Skips the call for an empty batch; results flow to removeTopicFilter or putTopicFilter
		// as for subscribe.
		if (formattedUnsubscribeTopicFilterSet.size() > 0) {
			try {
				mClient.unsubscribe(
						unsubscribeTopicFilterSet.toArray(new String[0]), null,
						new IMqttActionListener() {
							@Override
							public void onSuccess(IMqttToken asyncActionToken) {
								removeTopicFilter(unsubscribeTopicFilterSet,
										false);
							}

							@Override
							public void onFailure(IMqttToken asyncActionToken,
									Throwable exception) {
								putTopicFilter(unsubscribeTopicFilterSet, false,
										exception);
							}
						});
			} catch (MqttException e) {
				putTopicFilter(unsubscribeTopicFilterSet, false, e);
			}
		}
	}

	/**
	 * Applies a confirmed batch, then drops queued orders in the same direction that are now
	 * satisfied; an opposite order queued while the request was in flight stays. Example:
	 * subscribe a succeeds while a=false is queued, so a is added and later unsubscribed.
	 */
	private synchronized void removeTopicFilter(HashSet<String> topicFilterSet,
			boolean isSubscribed) {
		if (isSubscribed) {
			Log.i(TAG, NAME + " : mqtt subscribe success");
			mTopicFilters.addAll(topicFilterSet);
		} else {
			Log.i(TAG, NAME + " : mqtt unsubscribe success");
			mTopicFilters.removeAll(topicFilterSet);
		}

		for (String topicFilter : topicFilterSet) {
			if (mWaitingTopicOrders.containsKey(topicFilter)) {
				boolean isDelete;
				if (isSubscribed) {
					isDelete = mWaitingTopicOrders.get(topicFilter);
				} else {
					isDelete = !mWaitingTopicOrders.get(topicFilter);
				}

				if (isDelete) {
					mWaitingTopicOrders.remove(topicFilter);
				}
			}
		}
	}

	/**
	 * Re-queues each failed filter for a later runnable pass, unless a newer order for it was
	 * queued meanwhile, which wins.
	 */
	private synchronized void putTopicFilter(HashSet<String> topicFilterSet,
			boolean isSubscribed, Throwable exception) {
		Log.e(TAG, NAME + " : mqtt " + (isSubscribed ? "subscribe" : "unsubscribe")
				+ " fail", exception);
		FileUtils.writeMessageToFile(mContext, exception);

		for (String topicFilter : topicFilterSet) {
			if (!mWaitingTopicOrders.containsKey(topicFilter)) {
				mWaitingTopicOrders.put(topicFilter, isSubscribed);
			}
		}
	}

	private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Any connectivity change with a network available tries preConnect, which acts only
			// in WAITING.
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				Log.i(TAG, "Connectivity Changed");
				if (DeviceInfoUtils.isNetworkAvailable(context)) {
					preConnect();
				}
			}
		}
	};

	@Override
	public void publish(String message) {

		Log.i(TAG, "mClient = " + mClient);
		// Without a client nothing is sent and no result is broadcast.
		if (mClient == null)
			return;

		// Publishes to the first topic from getTopic, whose order is a set's and so unspecified
		// when there are several; with none it falls back to the client id.
		String[] topics = getTopic();
		String topic = topics != null && topics.length != 0 ? topics[0]
				: getClientId();
		// Text is encoded with the platform default charset and sent at QoS 1, so the broker's
		// acknowledgement drives the success or failure broadcast.
		MqttMessage mqttMessage = new MqttMessage(message.getBytes());
		mqttMessage.setQos(1);

		try {
			mClient.publish(topic, mqttMessage, null, new IMqttActionListener() {
				@Override
				public void onSuccess(IMqttToken asyncActionToken) {
					Intent intent = new Intent("PUBLISH_SUCCESS");
					intent.addCategory(mContext.getPackageName());
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
				}

				@Override
				public void onFailure(IMqttToken asyncActionToken,
						Throwable exception) {
					Intent intent = new Intent("PUBLISH_FAIL");
					intent.addCategory(mContext.getPackageName());
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
					Log.e(TAG, NAME + " : mqtt publish fail", exception);
					FileUtils.writeMessageToFile(mContext, exception);
				}
			});
		} catch (MqttPersistenceException e) {
			e.printStackTrace();
			broadcastPublishFail();
		} catch (MqttException e) {
			e.printStackTrace();
			broadcastPublishFail();
		}
	}

	private void broadcastPublishFail() {
		// Sent when publish throws before the request is handed to the client.
		Intent intent = new Intent(ACTION_PUBLISH_FAIL);
		intent.addCategory(mContext.getPackageName());
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}
}
