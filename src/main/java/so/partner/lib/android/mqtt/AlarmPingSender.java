/*
 * Keeps an MQTT connection alive by using AlarmManager wake-up alarms to fire pings on the
 * client's keep-alive schedule. init must run before start: it gets the alarm manager, creates the
 * receiver and builds the broadcast PendingIntent that schedule arms and stop cancels. start
 * registers the receiver for a per-connection action. Each alarm asks ClientComms to check for
 * activity, then polls the returned token while a partial wake lock is held. A null token, or a
 * token still incomplete when the countdown ends, stops the sender and reports PING_FAILED to the
 * MqttConnection.
 */
package so.partner.lib.android.mqtt;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.util.Log;

import org.eclipse.paho.client.mqttv3.MqttPingSender;
import org.eclipse.paho.client.mqttv3.MqttToken;
import org.eclipse.paho.client.mqttv3.internal.ClientComms;

import so.partner.lib.android.utils.FileUtils;

/**
 * Default ping sender implementation on Android. It is based on AlarmManager. <p>
 * <p/>
 * <p>This class implements the {@link MqttPingSender} interface allowing applications to send ping packet to server every keep alive
 * interval.
 * </p>
 */
class AlarmPingSender implements MqttPingSender {

    /**
     * Message of the Throwable handed to connectionLost when a ping fails.
     */
    static final String PING_FAILED = "ping failed";

    private static final String TAG = AlarmPingSender.class.getSimpleName();
    private static final String PING_SENDER = MqttService.TAG + "_" + TAG;

    private static final int SAFE_PING_DELAY = 100; // 100밀리초

    private final MqttConnection mConnection;
    private final Context mContext;
    private final String mConnectionName;
    private final String mBroadcastAction;
    private final String wakeLockTag;

    private volatile boolean mHasStarted;
    private long mLastPingTime;
    private ClientComms mComms;
    private BroadcastReceiver mAlarmReceiver;
    private AlarmManager mAlarmManager;
    private PendingIntent mPendingIntent;

    private volatile boolean mIsConnectionLost;
    private int mFailCount;

    private PowerManager.WakeLock wakelock;

    AlarmPingSender(Context context, MqttConnection connection) {
        if (context == null) {
            throw new IllegalArgumentException("context can be null.");
        }
        mContext = context;
        mConnection = connection;

        mConnectionName = connection.getName();
        // The action includes the connection name, so each connection's alarms reach only its own
        // receiver.
        mBroadcastAction = PING_SENDER + "_" + mConnectionName;
        wakeLockTag = TAG + "_" + "WakeLock_" + mConnectionName;

        mHasStarted = false;
        mIsConnectionLost = false;
        mFailCount = 0;
    }

    @Override
    public void init(ClientComms comms) {
        Log.i(TAG, "Init AlarmPingSender : " + mConnectionName);

        mComms = comms;
        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        mAlarmReceiver = new AlarmReceiver();

        Intent intent = new Intent(mBroadcastAction);
        intent.addCategory(mContext.getPackageName());
        // The package-name category must match the filter registered in start, or the receiver
        // never sees the alarm.
        mPendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void start() {
        Log.i(TAG, "Start AlarmPingSender : " + mConnectionName);

        IntentFilter intentFilter = new IntentFilter(mBroadcastAction);
        intentFilter.addCategory(mContext.getPackageName());
        mContext.registerReceiver(mAlarmReceiver, intentFilter);

        mHasStarted = true;
        mLastPingTime = System.currentTimeMillis();
        // The first alarm fires one keep-alive interval plus the safety delay after start.
        schedule(mComms.getKeepAlive());
    }

    @Override
    public void stop() {
        // The flag makes repeated stop calls harmless: the alarm is cancelled and the receiver
        // unregistered only once per start.
        if (mHasStarted) {
            mHasStarted = false;
            mAlarmManager.cancel(mPendingIntent);
            try {
                Log.i(TAG, "Unregister alarmreceiver : " + mBroadcastAction);
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; that case is written to a file instead of propagating.
                mContext.unregisterReceiver(mAlarmReceiver);
            } catch (IllegalArgumentException ignore) {
                // Ignore unregister errors.
                FileUtils.writeMessageToFile(mContext, ignore);
            }
            Log.i(TAG, "Stop AlarmPingSender : " + mConnectionName);
        }
    }

    @Override
    public void schedule(long delayInMilliseconds) {
        // set arms a single alarm and replaces any pending one for the same PendingIntent. For
        // example, a keep-alive of 60000 ms wakes the device 60100 ms from now.
        mAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayInMilliseconds + SAFE_PING_DELAY,
                mPendingIntent);
    }

    /*
     * This class sends PingReq packet to MQTT broker.
     */
    private class AlarmReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final long currentTime = System.currentTimeMillis();

            Log.i(TAG, "Elapsed time from last ping : " + (currentTime - mLastPingTime));
            // Updated before pinging, so the next log shows the interval between alarm deliveries.
            mLastPingTime = currentTime;

            // A null token means no ping could be sent.
            final MqttToken token = mComms.checkForActivity();
            if (token == null) { // ping sending failed
                Log.e(TAG, "Ping Send Failed");
                onCheckForActivityFailed();
            } else {
                Log.i(TAG, "Ping Sended");

                // The wake lock is created once and reused for later pings.
                if (wakelock == null) {
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
                }

                wakelock.acquire();

                // Wait for ping response
                new CountDownTimer(Math.min(mComms.getKeepAlive(), 5000), SAFE_PING_DELAY) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Early completion resets the failure count and cancels the timer so
                        // onFinish does not run. It also releases the wake lock.
                        if (token.isComplete()) {
                            mFailCount = 0;
                            this.cancel();


                            Log.i(TAG, "Success Ping. Elapsed time : " + (System.currentTimeMillis() - currentTime));


                            if (wakelock != null && wakelock.isHeld()) {
                                wakelock.release();
                            }
                        }
                    }

                    @Override
                    public void onFinish() {
                        // A token still incomplete at the end of the window counts as a failed
                        // ping.
                        if (token.isComplete()) {
                            mFailCount = 0;
                            Log.i(TAG, "Success Ping. Elapsed time : " + (System.currentTimeMillis() - currentTime));
                        } else {
                            Log.e(TAG, "Failure Ping. Elapsed time : " + (System.currentTimeMillis() - currentTime));
                            onCheckForActivityFailed();
                        }

                        // isHeld guards the release, because releasing a wake lock that is not
                        // held throws.
                        if (wakelock != null && wakelock.isHeld()) {
                            wakelock.release();
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * 연결체크가 실패한 경우~!
     */
    private synchronized void onCheckForActivityFailed() {
        // Synchronized because both the receiver and timer callbacks call it. mFailCount is
        // incremented only while the connection is not yet marked lost. Either branch marks it
        // lost, stops the sender and reports the failure.
        if (!mIsConnectionLost && ++mFailCount > 1) {
            mIsConnectionLost = true;
            stop();
            mConnection.connectionLost(new Throwable(PING_FAILED));
        } else {
            mIsConnectionLost = true;
            stop();
            mConnection.connectionLost(new Throwable(PING_FAILED));
        }
    }
}
