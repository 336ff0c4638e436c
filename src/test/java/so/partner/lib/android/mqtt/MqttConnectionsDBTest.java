/*
 * Checks MqttConnectionsDB on its own: the limit and name uniqueness of stored connections, how
 * topic lists are cleaned, added to and removed from, and the upgrade of a version-1 file whose
 * table has no keep-alive column.
 */
package so.partner.lib.android.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MqttConnectionsDBTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final MqttConnectionsDB db = new MqttConnectionsDB(context);

    @Test
    public void keepsAtMostThreeConnectionsUnderUniqueNames() {
        // The six-argument form carries an api key; the five-argument form takes none.
        assertTrue(db.addConnection("a", "tcp://localhost:1", "key", "cid", null, 60));
        // Refused because the name a is taken, whatever the other values.
        assertFalse(db.addConnection("a", "tcp://localhost:2", "cid2", null, 60));
        assertTrue(db.addConnection("b", "tcp://localhost:1", "cid", null, 60));
        assertTrue(db.addConnection("c", "tcp://localhost:1", "key", "cid", null, 60));
        // A fourth name is refused, so three rows is the ceiling.
        assertFalse(db.addConnection("d", "tcp://localhost:1", "cid", null, 60));

        assertEquals(Arrays.asList("a", "b", "c"), sorted(db.getMqttConnections().keySet().toArray(new String[0])));
        // The refused duplicate left a's first broker uri in place.
        assertEquals("tcp://localhost:1", db.getMqttConnections().get("a").getBrokerUri());
    }

    @Test
    public void storesTopicsOnceAndDropsEmptyOnes() {
        // The repeated x is stored once; the empty string and null are dropped.
        db.addConnection("a", "tcp://localhost:1", "key", "cid", new String[]{"x", "x", "", null}, 60);
        assertEquals(Arrays.asList("x"), topics("a"));

        db.addTopic("a", new String[]{"y", "x", ""});
        assertEquals(Arrays.asList("x", "y"), topics("a"));

        // z was never stored and is simply skipped while x is removed.
        db.removeTopic("a", new String[]{"x", "z"});
        assertEquals(Arrays.asList("y"), topics("a"));
    }

    @Test
    public void upgradesVersionOneWithAliveInterval() {
        // Writes a version-1 file under the name db reads, before db first reads it, with topics
        // kept as JSON array text.
        SQLiteDatabase v1 = context.openOrCreateDatabase("mqtt_connections_db", Context.MODE_PRIVATE, null);
        v1.execSQL("CREATE TABLE connection (name TEXT PRIMARY KEY NOT NULL, server_uri TEXT NOT NULL,"
                + " api_key TEXT, client_id TEXT NOT NULL, topic_filters TEXT, type TEXT NOT NULL)");
        v1.execSQL("INSERT INTO connection VALUES (?, ?, ?, ?, ?, ?)",
                new Object[]{"old", "tcp://localhost:1", "key", "cid", "[\"t\"]", "partner"});
        v1.setVersion(1);
        v1.close();

        MqttConnection old = db.getMqttConnections().get("old");
        // Rows from before the upgrade get 60 as their keep-alive.
        assertEquals(60, old.getAliveInterval());
        assertEquals(Arrays.asList("t"), sorted(old.getTopic()));
        // The upgraded table stores whatever interval a new row is given.
        assertTrue(db.addConnection("new", "tcp://localhost:1", "cid", null, 30));
        assertEquals(30, db.getMqttConnections().get("new").getAliveInterval());
    }

    private List<String> topics(String name) {
        return sorted(db.getMqttConnections().get(name).getTopic());
    }

    /**
     * Sorts the array in place, so results compare regardless of storage order.
     */
    private static List<String> sorted(String[] values) {
        Arrays.sort(values);
        return Arrays.asList(values);
    }
}
