/*
 * Shares one broker process and its uri across the class. Per test it keeps the Application, one
 * ServiceController created on the first started intent, the Events log, and a second plain Paho
 * client, other, that publishes and subscribes from outside the library. Tests start work through
 * MqttManager and then poll with await, whose rounds first hand over started intents, then run the
 * main looper, then test the condition. tearDown stops each live connection, waits for the stopped
 * state and clears MqttManager's static table, so every test begins with no live connections.
 */
package so.partner.lib.android.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * Every job through MqttManager -> MqttService -> connection -> MqttReceiver, against a mosquitto
 * of its own. Robolectric plays Android: the test hands started intents to the service, delivers
 * the connectivity broadcast and runs the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class MqttServiceTest {

    /**
     * Started once in startBroker and destroyed in stopBroker; uri points at its port.
     */
    private static Process broker;
    private static String uri;

    private Application context;
    /**
     * Null until the first started intent; deliver then creates it and reuses it for the rest of
     * the test.
     */
    private ServiceController<MqttService> service;
    private final Events events = new Events();
    /**
     * Messages other receives, keyed by topic, so a later message on a topic replaces the earlier
     * one.
     */
    private final Map<String, MqttMessage> published = new ConcurrentHashMap<>();
    /**
     * Connected in setUp and used to publish into connections and to see what they publish.
     */
    private MqttClient other;

    @BeforeClass
    public static void startBroker() throws Exception {
        // The port is free when picked and released again before mosquitto binds it.
        int port = freePort();
        // Prefers the usual install path and otherwise relies on the PATH lookup.
        String mosquitto = new File("/usr/sbin/mosquitto").exists() ? "/usr/sbin/mosquitto" : "mosquitto";
        broker = new ProcessBuilder(mosquitto, "-p", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(new File("target/mosquitto.log")).start();
        uri = "tcp://localhost:" + port;
        // Tries to open a socket every 50 ms; the 101st failure is rethrown, so the wait lasts
        // about five seconds at most.
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("localhost", port)) {
                return;
            } catch (IOException e) {
                if (i == 100) throw e;
                Thread.sleep(50);
            }
        }
    }

    @AfterClass
    public static void stopBroker() {
        broker.destroy();
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(MqttReceiver.ACTION_MQTT_EVENT);
        filter.addCategory(context.getPackageName());
        LocalBroadcastManager.getInstance(context).registerReceiver(events, filter);
        // Sticky, so the library's connectivity receiver sees a network as soon as it registers.
        context.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        other = new MqttClient(uri, "other", new MemoryPersistence());
        other.connect();
    }

    @After
    public void tearDown() throws Exception {
        other.disconnect();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(events);
        // Each live connection is asked to stop and awaited before its table is dropped.
        for (MqttConnection connection : MqttManager.getConnections(context).values()) {
            connection.stop();
            await(() -> connection.getState() == MqttConnection.STATE_STOPED, 5000);
        }
        resetConnectionTable();
    }

    @Test
    public void partnerConnectIsStoredAndReportsConnected() {
        MqttManager.connect(context, "p1", uri, "key", "cid1", new String[]{"cid1/news"}, 60);
        // Without an interval argument the stored keep-alive is 600, as asserted below.
        MqttManager.connect(context, "p0", uri, "key", "cid0", new String[]{"cid0"});
        assertTrue(await(() -> events.has("connected p1") && events.has("connected p0"), 10000));

        MqttConnection stored = new MqttConnectionsDB(context).getMqttConnections().get("p1");
        assertEquals(MqttConnection.TYPE_PARTNER, stored.getConnectionType());
        assertEquals(60, stored.getAliveInterval());
        assertEquals(600, new MqttConnectionsDB(context).getMqttConnections().get("p0").getAliveInterval());

        // A taken name is refused and the live connection is left as it was.
        MqttConnection live = MqttManager.getConnections(context).get("p1");
        // Same name with other values: the connect is refused, checked once deliver has handed the
        // intent to the service.
        MqttManager.connect(context, "p1", "tcp://localhost:1", "key2", "cid9", new String[0], 60);
        deliver();
        assertSame(live, MqttManager.getConnections(context).get("p1"));
        assertEquals(MqttConnection.STATE_CONNECTED, live.getState());
        assertEquals("cid1", new MqttConnectionsDB(context).getMqttConnections().get("p1").getClientId());
    }

    @Test
    public void generalConnectSubscribesAndDeliversFullTopic() throws Exception {
        MqttManager.connect(context, "g1", uri, "gid1", new String[]{"g/news"}, 60);
        MqttConnection connection = connected("g1");
        assertEquals(MqttConnection.TYPE_GENERAL,
                new MqttConnectionsDB(context).getMqttConnections().get("g1").getConnectionType());

        other.publish("g/news", "hello".getBytes(), 0, false);
        // A general connection reports the full topic.
        assertTrue(await(() -> events.has("message g1 g/news hello"), 5000));
        assertEquals(MqttConnection.STATE_CONNECTED, connection.getState());
    }

    @Test
    public void partnerMessageTopicIsRelativeToClientId() throws Exception {
        MqttManager.connect(context, "p3", uri, "key", "cid3", new String[]{"cid3/news", "cid3"}, 60);
        assertTrue(await(() -> events.has("connected p3"), 10000));

        other.publish("cid3/news", "one".getBytes(), 1, false);
        other.publish("cid3", "two".getBytes(), 1, false);
        // For a partner, the client id prefix and its slash are cut: cid3/news becomes news and
        // cid3 alone becomes an empty topic, hence the two spaces in the second event.
        assertTrue(await(() -> events.has("message p3 news one") && events.has("message p3  two"), 5000));
    }

    @Test
    public void publishGoesToFirstTopicOrClientId() throws Exception {
        MqttManager.connect(context, "p4", uri, "key", "cid4", new String[]{"cid4/out"}, 60);
        // No topics, so its publish goes to the client id cid5 itself.
        MqttManager.connect(context, "p5", uri, "key", "cid5", new String[0], 60);
        MqttManager.connect(context, "g4", uri, "gid4", new String[]{"g4/out"}, 60);
        assertTrue(await(() -> events.has("connected p4") && events.has("connected p5"), 10000));
        connected("g4");
        // One listener per filter; each stores the message under its topic into published.
        other.subscribe(new String[]{"cid4/out", "cid5", "g4/out"}, new int[]{1, 1, 1},
                new IMqttMessageListener[]{published::put, published::put, published::put});
        AtomicInteger successes = counted(MqttConnection.ACTION_PUBLISH_SUCCESS);

        MqttManager.getConnections(context).get("p4").publish("from p4");
        MqttManager.getConnections(context).get("p5").publish("from p5");
        MqttManager.getConnections(context).get("g4").publish("from g4");
        // Three messages must reach other, while exactly two success broadcasts are counted.
        assertTrue(await(() -> published.size() == 3 && successes.get() == 2, 5000));
        // Partner publishes go out at QoS 1.
        assertEquals(1, published.get("cid4/out").getQos());
        assertEquals("from p5", new String(published.get("cid5").getPayload()));
        assertEquals("from g4", new String(published.get("g4/out").getPayload()));
    }

    @Test
    public void publishThatCannotBeSentReportsFail() throws Exception {
        // A server socket that nobody reads: TCP connects but no MQTT reply ever comes, so both
        // connections stay connecting.
        try (ServerSocket silent = new ServerSocket(0)) {
            String silentUri = "tcp://localhost:" + silent.getLocalPort();
            MqttManager.connect(context, "p11", silentUri, "key", "cid11", new String[]{"cid11/out"}, 60);
            MqttManager.connect(context, "g11", silentUri, "gid11", new String[0], 60);
            // Both must be registered and waiting before publish is tried.
            assertTrue(await(() -> MqttManager.getConnections(context).size() == 2 && MqttManager.getConnections(context)
                    .values().stream().allMatch(c -> c.getState() == MqttConnection.STATE_CONNECTING), 5000));
            AtomicInteger fails = counted(MqttConnection.ACTION_PUBLISH_FAIL);

            // Not connected yet, and the general connection has no topic to publish to.
            MqttManager.getConnections(context).get("p11").publish("early");
            MqttManager.getConnections(context).get("g11").publish("nowhere");
            // One fail broadcast per publish.
            assertTrue(await(() -> fails.get() == 2, 5000));
        }
    }

    @Test
    public void subscribeAndUnsubscribeOnConnectedPartner() throws Exception {
        MqttManager.connect(context, "p6", uri, "key", "cid6", new String[]{"cid6/news"}, 60);
        assertTrue(await(() -> events.has("connected p6"), 10000));

        MqttManager.subscribe(context, "p6", new String[]{"cid6/other"});
        // The subscribe goes through the service too, so its intent must be delivered.
        deliver();
        MqttConnection connection = MqttManager.getConnections(context).get("p6");
        assertTopics(connection, "cid6/news", "cid6/other");
        // Confirms the broker actually delivers on the new topic, not just that getTopic lists it.
        assertTrue(arrivesBeforeMark("cid6/other", "cid6/news", "message p6 other other", "message p6 news mark"));

        MqttManager.unsubscribe(context, "p6", new String[]{"cid6/other"});
        deliver();
        assertTopics(connection, "cid6/news");
        // Lets events still in flight arrive before arrivesBeforeMark clears the list.
        idle(1000);
        // The message on the removed topic no longer comes before the mark.
        assertFalse(arrivesBeforeMark("cid6/other", "cid6/news", "message p6 other other", "message p6 news mark"));
    }

    @Test
    public void subscribeBeforeConnectedAppliesOnConnect() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the connection is stored but not started.
        shadowOf(cm).setActiveNetworkInfo(null);
        MqttManager.connect(context, "p7", uri, "key", "cid7", new String[]{"cid7/news"}, 60);
        MqttManager.subscribe(context, "p7", new String[]{"cid7/other"});
        // 1.5 s of processing without a connected event shows nothing connected while offline.
        idle(1500);
        assertFalse(events.has("connected p7"));

        shadowOf(cm).setActiveNetworkInfo(network);
        // Restoring the network and resending the broadcast is what lets the connection start.
        context.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(await(() -> events.has("connected p7"), 10000));
        // The topic added while offline is subscribed on connect.
        assertTopics(MqttManager.getConnections(context).get("p7"), "cid7/news", "cid7/other");
        assertTrue(arrivesBeforeMark("cid7/other", "cid7/news", "message p7 other other", "message p7 news mark"));
    }

    @Test
    public void disconnectStopsAndForgetsTheConnection() {
        MqttManager.connect(context, "p8", uri, "key", "cid8", new String[0], 60);
        assertTrue(await(() -> events.has("connected p8"), 10000));
        MqttConnection connection = MqttManager.getConnections(context).get("p8");

        MqttManager.disconnect(context, "p8");
        assertTrue(await(() -> connection.getState() == MqttConnection.STATE_STOPED, 5000));
        // Stopped, dropped from the live table and from the stored rows.
        assertFalse(MqttManager.getConnections(context).containsKey("p8"));
        assertFalse(new MqttConnectionsDB(context).getMqttConnections().containsKey("p8"));
    }

    @Test
    public void bootCompletedRestartsStoredConnections() throws Exception {
        // Rows are written straight into the database and the live table then emptied, as after a
        // fresh start of the process.
        new MqttConnectionsDB(context).addConnection("p9", uri, "key", "cid9", new String[]{"cid9"}, 60);
        new MqttConnectionsDB(context).addConnection("g9", uri, "gid9", new String[]{"g9"}, 60);
        resetConnectionTable();

        // The receiver itself reacts to boot completed by starting the stored connections; p9 is
        // checked by its event, g9 by its state.
        events.onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(await(() -> events.has("connected p9"), 10000));
        connected("g9");
    }

    @Test
    public void lostConnectionIsReportedAndReconnects() throws Exception {
        MqttManager.connect(context, "p10", uri, "key", "cid10", new String[0], 60);
        assertTrue(await(() -> events.has("connected p10"), 10000));

        // A second client with the same client id makes the broker drop the first, as MQTT
        // requires of brokers.
        MqttClient intruder = new MqttClient(uri, "cid10", new MemoryPersistence());
        intruder.connect();
        assertTrue(await(() -> events.has("lost p10"), 5000));
        // A second connected event shows the connection came back on its own.
        assertTrue(await(() -> events.count("connected p10") == 2, 10000));
        intruder.close(true);
    }

    @Test
    public void bannedClientIsRemovedAndNotRetried() throws Exception {
        // Connect attempts counted by the server thread below.
        AtomicInteger attempts = new AtomicInteger();
        try (ServerSocket server = new ServerSocket(0)) {
            // Accepts each connection, reads one packet, answers with a fixed four-byte reply,
            // then waits until the client closes.
            Thread banning = new Thread(() -> {
                while (true) {
                    try (Socket socket = server.accept()) {
                        attempts.incrementAndGet();
                        DataInputStream in = new DataInputStream(socket.getInputStream());
                        // The packet's first byte, its type and flags, is skipped.
                        in.readByte();
                        int length = 0;
                        // Reads the remaining length, 7 bits per byte, low bits first, while the
                        // high bit is set; bytes 0x8C 0x01 give 12 + 1·128 = 140.
                        for (int shift = 0, b = 0x80; (b & 0x80) != 0; shift += 7) {
                            b = in.readUnsignedByte();
                            length |= (b & 0x7f) << shift;
                        }
                        // The rest of the packet is read and dropped.
                        in.readFully(new byte[length]);
                        OutputStream out = socket.getOutputStream();
                        out.write(new byte[]{0x20, 0x02, 0x00, (byte) 240});
                        out.flush();
                        in.read();
                    } catch (IOException e) {
                        // Closing the server ends the thread; other I/O errors just move on to the
                        // next accept.
                        if (server.isClosed()) return;
                    }
                }
            });
            banning.start();

            MqttManager.connect(context, "ban", "tcp://localhost:" + server.getLocalPort(), "key", "cidBan", new String[0], 60);
            // The reply leads to an error event with code CONNACK_BANNED.
            assertTrue(await(() -> events.has("error ban CONNACK_BANNED"), 10000));
            assertTrue(await(() -> !MqttManager.getConnections(context).containsKey("ban"), 5000));
            assertFalse(new MqttConnectionsDB(context).getMqttConnections().containsKey("ban"));
            // After removal, no further attempts may reach the server over the next three seconds.
            int tried = attempts.get();
            idle(3000);
            assertEquals(tried, attempts.get());
        }
    }

    @Test
    public void keepAlivePingsKeepAnIdleConnection() {
        // A two-second keep-alive, so the 12-second loop below spans six periods.
        MqttManager.connect(context, "ping", uri, "key", "cidPing", new String[0], 2);
        assertTrue(await(() -> events.has("connected ping"), 10000));
        MqttConnection connection = MqttManager.getConnections(context).get("ping");

        // Due broadcast alarms are fired by hand here, each round, while the main looper keeps
        // running.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        long end = System.currentTimeMillis() + 12000;
        while (System.currentTimeMillis() < end) {
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                if (shadowOf(alarm.operation).isBroadcastIntent() && alarm.triggerAtTime <= System.currentTimeMillis()) {
                    alarms.fireAlarm(alarm);
                }
            }
            idle(50);
        }
        // Pings kept the idle connection open: no loss, still connected.
        assertFalse(events.has("lost ping"));
        assertEquals(MqttConnection.STATE_CONNECTED, connection.getState());
    }

    @Test
    public void invalidInputStartsNoService() {
        String[] topics = {"t"};
        // Empty name, null key, empty client id; then the general form, subscribe, unsubscribe and
        // disconnect, each with an empty name.
        MqttManager.connect(context, "", uri, "key", "cid", topics, 60);
        MqttManager.connect(context, "n", uri, null, "cid", topics, 60);
        MqttManager.connect(context, "n", uri, "key", "", topics, 60);
        MqttManager.connect(context, "", uri, "cid", topics, 60);
        MqttManager.subscribe(context, "", topics);
        MqttManager.unsubscribe(context, "", topics);
        MqttManager.disconnect(context, "");
        // All are refused before any intent reaches a service.
        assertNull(shadowOf(context).getNextStartedService());
    }

    /** Counts the local broadcasts of a publish result action. */
    private AtomicInteger counted(String action) {
        // The receiver stays registered for the rest of the test, counting every broadcast of that
        // action for this package.
        AtomicInteger count = new AtomicInteger();
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(context.getPackageName());
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                count.incrementAndGet();
            }
        }, filter);
        return count;
    }

    /** Plays Android: hands each intent that MqttManager started to the one MqttService. */
    private void deliver() {
        Intent intent;
        while ((intent = shadowOf(context).getNextStartedService()) != null) {
            // One controller per test; on Android a started service also stays one instance.
            if (service == null) {
                service = Robolectric.buildService(MqttService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    private boolean await(BooleanSupplier condition, long millis) {
        // Each round delivers started intents first, then runs 50 ms of main-looper work, then
        // checks; a false result after the deadline is left to the caller to assert.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            deliver();
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return true;
            }
            sleep(50);
        }
        return false;
    }

    private void idle(long millis) {
        // A condition that never holds, so the full time passes while intents and broadcasts keep
        // being processed.
        await(() -> false, millis);
    }

    private MqttConnection connected(String name) {
        // Waits up to ten seconds for the name to be live and connected, judged by state rather
        // than by an event.
        assertTrue(await(() -> MqttManager.getConnections(context).containsKey(name)
                && MqttManager.getConnections(context).get(name).getState() == MqttConnection.STATE_CONNECTED, 10000));
        return MqttManager.getConnections(context).get(name);
    }

    /** Publishes to topic, then to mark; once mark's event has come, tells whether topic's came first. */
    private boolean arrivesBeforeMark(String topic, String mark, String event, String markEvent) throws Exception {
        // Cleared so only events of these two publishes count.
        events.list.clear();
        other.publish(topic, "other".getBytes(), 1, false);
        // Relies on the broker passing the two messages on in the order they were published.
        other.publish(mark, "mark".getBytes(), 1, false);
        assertTrue(await(() -> events.has(markEvent), 5000));
        return events.has(event);
    }

    /** Waits for getTopic() to show the topics once the broker has confirmed them, then checks the stored row. */
    private void assertTopics(MqttConnection connection, String... topics) {
        // Sorted, since the order of topics is not relied upon.
        assertTrue(await(() -> sorted(connection.getTopic()).equals(Arrays.asList(topics)), 5000));
        MqttConnection stored = new MqttConnectionsDB(context).getMqttConnections().get(connection.getName());
        assertEquals(Arrays.asList(topics), sorted(stored.getTopic()));
    }

    private static List<String> sorted(String[] topics) {
        Arrays.sort(topics);
        return Arrays.asList(topics);
    }

    /** MqttManager's table outlives one test's Application; a fresh process starts without it. */
    private static void resetConnectionTable() throws Exception {
        Field connections = MqttManager.class.getDeclaredField("connections");
        connections.setAccessible(true);
        // Nulls the static field through reflection, as it is private.
        connections.set(null, null);
    }

    private static int freePort() throws IOException {
        // Port 0 lets the OS choose; the socket is closed again before the port is used.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static class Events extends MqttReceiver {
        /**
         * Written from receiver callbacks and read and cleared by the polling test, so a
         * thread-safe list is used.
         */
        final List<String> list = new CopyOnWriteArrayList<>();

        boolean has(String event) {
            return list.contains(event);
        }

        int count(String event) {
            // Counts repeats, for events such as a second connect.
            return Collections.frequency(list, event);
        }

        @Override
        protected void onMessage(Context context, String connectionName, String topic, byte[] payload) {
            // The topic is as the library reports it; the payload is decoded with the platform
            // charset.
            list.add("message " + connectionName + " " + topic + " " + new String(payload));
        }

        @Override
        protected void onError(Context context, String connectionName, String errorCode) {
            list.add("error " + connectionName + " " + errorCode);
        }

        @Override
        protected void onConnected(Context context, String connectionName) {
            list.add("connected " + connectionName);
        }

        @Override
        protected void connectionLost(Context context, String connectionName) {
            list.add("lost " + connectionName);
        }
    }
}
