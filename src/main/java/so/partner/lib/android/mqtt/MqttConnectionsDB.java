/*
 * Stores up to three MQTT connection definitions in a local SQLite table and rebuilds them as
 * connection objects. Each add method checks the row count and the name inside one transaction,
 * then inserts a row whose type column is "partner" or "general". Topic filters are kept as a JSON
 * string array, which addTopic and removeTopic read, merge and write back. getMqttConnections
 * reads rows by column position, so it depends on the column order set in onCreate and on
 * onUpgrade appending alive_interval last. Each data method opens the database itself and closes
 * it when it finishes normally.
 */
package so.partner.lib.android.mqtt;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.gson.Gson;

import java.util.HashSet;
import java.util.Hashtable;

import so.partner.lib.android.utils.FileUtils;

class MqttConnectionsDB extends SQLiteOpenHelper{

    private static final String TAG = MqttConnectionsDB.class.getSimpleName();

    private static final String DATABASE_NAME = "mqtt_connections_db";

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored old version, so
     * each new version needs a matching branch there.
     */
    private static final int DATABASE_VERSION = 2;

    private static final String TABLE_CONNECTION = "connection";

    private static final String CONNECTION_ATTRIBUTE_NAME = "name";

    private static final String CONNECTION_ATTRIBUTE_SERVER_URI = "server_uri";

    private static final String CONNECTION_ATTRIBUTE_API_KEY = "api_key";

    private static final String CONNECTION_ATTRIBUTE_CLIENT_ID = "client_id";

    private static final String CONNECTION_ATTRIBUTE_TOPIC_FILTERS = "topic_filters";

    private static final String CONNECTION_ATTRIBUTE_TYPE = "type";

    private static final String CONNECTION_ATTRIBUTE_ALIVE_INTERVAL = "alive_interval";

    /**
     * Used only to write caught exceptions to a file through FileUtils.
     */
    private Context mContext;

    MqttConnectionsDB(Context context){
        super(context,DATABASE_NAME,null,DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(TAG,"onCreate");
        // This column order fixes the positions read in getMqttConnections, addTopic and
        // removeTopic: name 0, server_uri 1, api_key 2, client_id 3, topic_filters 4, type 5,
        // alive_interval 6. A row inserted without alive_interval gets 600.
        String SQL = "CREATE TABLE IF NOT EXISTS connection ("
                +CONNECTION_ATTRIBUTE_NAME+" TEXT PRIMARY KEY NOT NULL, "
                +CONNECTION_ATTRIBUTE_SERVER_URI+" TEXT NOT NULL, "
                +CONNECTION_ATTRIBUTE_API_KEY +" TEXT, "
                +CONNECTION_ATTRIBUTE_CLIENT_ID+" TEXT NOT NULL, "
                +CONNECTION_ATTRIBUTE_TOPIC_FILTERS+" TEXT, "
                +CONNECTION_ATTRIBUTE_TYPE+" TEXT NOT NULL, "
                +CONNECTION_ATTRIBUTE_ALIVE_INTERVAL+" INTEGER DEFAULT(600)"
                +");";
        Log.d(TAG,"createTable: SQL="+SQL);
        db.execSQL(SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG,"onUpgrade");

        // Only an upgrade from version 1 changes anything. It appends alive_interval as the last
        // column, so index 6 still holds when reading, and rows already present take the default
        // 60 rather than the 600 of a freshly created table.
        if(oldVersion == 1){
            db.execSQL("ALTER TABLE "+TABLE_CONNECTION+" ADD "+CONNECTION_ATTRIBUTE_ALIVE_INTERVAL
                +" INTEGER DEFAULT(60)");
        }
    }

    /**
     * Inserts a "partner" row and returns true only if a new row was written. Returns false when
     * three rows already exist, when the name is taken, when the insert fails or when any step
     * throws.
     */
    boolean addConnection(String connectionName,String serverUri,String apiKey,String clientId,
                            String[] topicFilters,int aliveInterval){

        boolean result = false;

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();

        try{

            // The limit counts rows of both types, so partner and general connections share the
            // same three slots.
            Cursor cursor = db.rawQuery("SELECT * FROM connection",null);

            // at most three connections are stored
            if(cursor.getCount()<3){

                cursor.close();
                // Name is the primary key; if a row with this name exists, nothing is written and
                // result stays false.
                cursor = db.rawQuery("SELECT * FROM connection WHERE name=?",
                        new String[]{String.valueOf(connectionName)});

                if(!cursor.moveToNext()){

                    ContentValues row=new ContentValues();
                    row.put("name", connectionName);
                    row.put("server_uri", serverUri);
                    row.put("api_key", apiKey);
                    row.put("client_id", clientId);
                    if(topicFilters!= null){
                        // Null and empty filters are dropped and duplicates collapse in the set,
                        // so {"a", "a", ""} is stored as ["a"]; the set does not keep the caller's
                        // order.
                        HashSet<String> filterSet = new HashSet<>();
                        for(String filter : topicFilters){
                            if(filter!= null && filter.length()!=0){
                                filterSet.add(filter);
                            }
                        }
                        row.put("topic_filters", new Gson().toJson(filterSet.toArray(new String[0])));
                    }else{
                        // A null array is stored as the JSON text [], so readers parse an empty
                        // array instead of meeting a null column.
                        row.put("topic_filters", new Gson().toJson(new String[0]));
                    }
                    row.put("type", "partner");
                    row.put("alive_interval",aliveInterval);
                    Log.d(TAG, "insertTuple: tableName=" + TABLE_CONNECTION + ", row="+row.toString());
                    // insert returns -1 when a NOT NULL column is left empty.
                    result = db.insert(TABLE_CONNECTION,null,row) != -1;
                }
            }
            cursor.close();
            // Reached on every path that does not throw, including the ones that skip the insert;
            // an exception skips it, so endTransaction rolls back.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            FileUtils.writeMessageToFile(mContext,e);
            result = false;
        } finally{
            db.endTransaction();
        }
        // The database is closed after each call, so the next call reopens it through
        // getWritableDatabase.
        db.close();
        return result;
    }

    /**
     * Same flow as the partner variant, but it writes no api_key, leaving that nullable column
     * null, and sets type to "general", which getMqttConnections turns into a
     * GeneralMqttConnection.
     */
    boolean addConnection(String connectionName,String brokerServerUri,String clientId,
            String[] topicFilters,int aliveInterval){

        boolean result = false;

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();

        try{

            Cursor cursor = db.rawQuery("SELECT * FROM connection",null);

            // at most three connections are stored
            if(cursor.getCount()<3){

                cursor.close();
                cursor = db.rawQuery("SELECT * FROM connection WHERE name=?",
                        new String[]{String.valueOf(connectionName)});

                if(!cursor.moveToNext()){

                    ContentValues row=new ContentValues();
                    row.put("name", connectionName);
                    row.put("server_uri", brokerServerUri);
                    row.put("client_id", clientId);
                    if(topicFilters!= null){
                        HashSet<String> filterSet = new HashSet<>();
                        for(String filter : topicFilters){
                            if(filter!= null && filter.length()!=0){
                                filterSet.add(filter);
                            }
                        }
                        row.put("topic_filters", new Gson().toJson(filterSet.toArray(new String[0])));
                    }else{
                        row.put("topic_filters", new Gson().toJson(new String[0]));
                    }
                    row.put("type", "general");
                    row.put("alive_interval",aliveInterval);
                    Log.d(TAG, "insertTuple: tableName=" + TABLE_CONNECTION + ", row="+row.toString());
                    // insert returns -1 when a NOT NULL column is left empty.
                    result = db.insert(TABLE_CONNECTION,null,row) != -1;
                }
            }
            cursor.close();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            FileUtils.writeMessageToFile(mContext,e);
            result = false;
        } finally{
            db.endTransaction();
        }
        db.close();
        return result;
    }

    /**
     * Merges new topics into the stored filter array of one connection. The read and the update
     * run without a transaction, and synchronized only orders calls on this instance. Example:
     * stored ["a","b"] plus {"b","c",""} writes an array holding a, b and c in set order. An
     * unknown name changes nothing.
     */
    synchronized void addTopic(String connectionName,String[] topics){

        if(topics == null){
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM connection WHERE name=?",
                new String[]{String.valueOf(connectionName)});
        if(cursor.moveToNext()){
            HashSet<String> topicSet = new HashSet<>();
            // Index 4 is topic_filters. Stored entries are filtered again, so null or empty values
            // are not carried into the rewritten array.
            for(String topic : new Gson().fromJson(cursor.getString(4),String[].class)){
                if(topic!= null && topic.length()!=0){
                    topicSet.add(topic);
                }
            }

            for(String topic : topics){
                if(topic!= null && topic.length()!=0){
                    topicSet.add(topic);
                }
            }

            String topicJsonArrayStr = new Gson().toJson(topicSet.toArray(new String[0]));

            String SQL = "UPDATE connection SET " + CONNECTION_ATTRIBUTE_TOPIC_FILTERS + "=?"
                    + " WHERE " + CONNECTION_ATTRIBUTE_NAME +"=?;";

            Log.d(TAG, "updateTuple: SQL=" + SQL);

            db.execSQL(SQL, new Object[]{topicJsonArrayStr, String.valueOf(connectionName)});
        }
        cursor.close();
        db.close();
    }

    /**
     * Works like addTopic but removes the given topics from the stored set. Topics that are not
     * present are ignored, and removing every stored topic writes [].
     */
    synchronized void removeTopic(String connectionName,String[] topics){

        if(topics == null){
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM connection WHERE name=?",
                new String[]{String.valueOf(connectionName)});
        if(cursor.moveToNext()){
            HashSet<String> topicSet = new HashSet<>();
            for(String topic : new Gson().fromJson(cursor.getString(4),String[].class)){
                if(topic!= null && topic.length()!=0){
                    topicSet.add(topic);
                }
            }

            for(String topic : topics){
                if(topic!= null && topic.length()!=0){
                    topicSet.remove(topic);
                }
            }

            String topicJsonArrayStr = new Gson().toJson(topicSet.toArray(new String[0]));
            String SQL = "UPDATE connection SET "+CONNECTION_ATTRIBUTE_TOPIC_FILTERS+"=?"
                    +" WHERE "+CONNECTION_ATTRIBUTE_NAME+"=?;";

            Log.d(TAG,"updateTuple: SQL="+SQL);

            db.execSQL(SQL, new Object[]{topicJsonArrayStr, String.valueOf(connectionName)});
        }
        cursor.close();
        db.close();
    }

    /**
     * Deletes by primary key; a name with no row deletes nothing and raises no error.
     */
    void removeConnection(String connectionName){
        SQLiteDatabase db = getWritableDatabase();
        String SQL = "DELETE FROM connection where name=?;";
        Log.d(TAG, "deleteTuple: SQL=" + SQL);
        db.execSQL(SQL, new Object[]{String.valueOf(connectionName)});
        db.close();
    }

    /**
     * Builds a new table keyed by connection name on each call. Rows whose type is neither
     * "partner" nor "general" are skipped.
     */
    Hashtable<String,MqttConnection> getMqttConnections(){
        Hashtable<String,MqttConnection> mqttConnections = new Hashtable<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM connection",null);

        while(cursor.moveToNext()){

            String type = cursor.getString(5);
            if("partner".equals(type)){
                PartnerMqttConnection partnerMqttConnection
                        = new PartnerMqttConnection(cursor.getString(0),cursor.getString(1)
                        ,cursor.getString(2),cursor.getString(3),new Gson().fromJson(cursor.getString(4),String[].class)
                        ,cursor.getInt(6));
                mqttConnections.put(cursor.getString(0),partnerMqttConnection);
            }else if("general".equals(type)){
                // The general constructor takes client_id from index 3 and skips api_key at index
                // 2.
                GeneralMqttConnection generalMqttConnection = new GeneralMqttConnection(cursor.getString(0),
                        cursor.getString(1), cursor.getString(3), new Gson().fromJson(cursor.getString(4), String[].class)
                        ,cursor.getInt(6));
                mqttConnections.put(cursor.getString(0), generalMqttConnection);
            }
        }

        cursor.close();
        db.close();
        return mqttConnections;
    }
}
