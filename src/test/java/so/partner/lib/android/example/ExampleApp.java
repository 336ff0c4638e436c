/*
 * Drives the library end to end against a live broker. A local receiver prints MQTT events and
 * raises flags, while MqttManager connects one connection, publishes to its first topic and
 * disconnects. After each step, runAndroid waits until the flag or state that step is after shows
 * up, failing after fifteen seconds.
 */
package so.partner.lib.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import so.partner.lib.android.mqtt.MqttConnection;
import so.partner.lib.android.mqtt.MqttManager;
import so.partner.lib.android.mqtt.MqttReceiver;
import so.partner.lib.android.mqtt.MqttService;

/**
 * An app using the library, with Robolectric playing Android. Run it against a broker:
 * mvn -q test -Dtest=ExampleApp [-Dbroker=tcp://localhost:1883]
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    private Application app;
    private ServiceController<MqttService> service;
    /**
     * Set by the receiver callbacks and polled by the conditions given to runAndroid.
     */
    private volatile boolean connected;
    private volatile boolean arrived;

    @Test
    public void run() {
        app = RuntimeEnvironment.getApplication();
        String broker = System.getProperty("broker", "tcp://localhost:1883");

        // Listens for the library's event action, narrowed to this app's package as category.
        IntentFilter filter = new IntentFilter("so.partner.lib.android.mqtt.MQTT_EVENT");
        filter.addCategory(app.getPackageName());
        LocalBroadcastManager.getInstance(app).registerReceiver(new MqttReceiver() {
            @Override
            protected void onMessage(Context context, String connectionName, String topic, byte[] payload) {
                System.out.println(connectionName + ": message on '" + topic + "': " + new String(payload));
                arrived = true;
            }

            @Override
            protected void onError(Context context, String connectionName, String errorCode) {
                System.out.println(connectionName + ": error " + errorCode);
            }

            @Override
            protected void onConnected(Context context, String connectionName) {
                System.out.println(connectionName + ": connected");
                connected = true;
            }

            @Override
            protected void connectionLost(Context context, String connectionName) {
                System.out.println(connectionName + ": connection lost");
            }
        }, filter);
        // Sticky, so a connectivity receiver the library registers later still gets the current
        // network state at once.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        System.out.println("connecting to " + broker);
        // Passing an api key makes a partner connection; its topic starts with the client id, and
        // the keep-alive is 60 seconds.
        MqttManager.connect(app, "example", broker, "example-key", "example-client",
                new String[]{"example-client/news"}, 60);
        // No service has run yet; runAndroid hands it the connect intent and waits for
        // onConnected.
        runAndroid(() -> connected);

        MqttConnection connection = MqttManager.getConnections(app).get("example");
        System.out.println("publishing to " + connection.getTopic()[0]);
        // The message goes to the connection's first topic, which it is subscribed to, so the
        // broker sends it back and onMessage sets arrived.
        connection.publish("hello from the example");
        runAndroid(() -> arrived);

        MqttManager.disconnect(app, "example");
        // Disconnect also passes through the service, so the state is polled until it reads
        // stopped.
        runAndroid(() -> connection.getState() == MqttConnection.STATE_STOPED);
        System.out.println("disconnected; connections left: " + MqttManager.getConnections(app).keySet());
    }

    /** Android's part: starts the service with each intent, delivers broadcasts and runs the main looper. */
    private void runAndroid(BooleanSupplier until) {
        // The condition is checked before each round, so one that already holds returns at once.
        for (long end = System.currentTimeMillis() + 15000; !until.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; is a broker running?");
            }
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // One service instance is built on the first intent and reused for every later
                // one, as Android keeps a single running service.
                if (service == null) {
                    service = Robolectric.buildService(MqttService.class, intent).create();
                }
                service.withIntent(intent).startCommand(0, 1);
            }
            // Runs main-looper work due within the next 50 ms, where local broadcasts reach the
            // receiver.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                // Leaves the client's network threads time between rounds.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
