package com.weldefen.connectline.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weldefen.connectline.activity.BluetoothChatActivity;
import com.weldefen.connectline.b.DataStore;

/**
 * Small database wrapper class for program data
 */
public final class ConnectLineDatabase {

    /**
     * Created in the constructor; it supplies the open database once something assigns it to the
     * database field.
     */
    public DatabaseHelper helper;

    /**
     * Must be set to an open database before any query or update method runs, otherwise those
     * calls throw a NullPointerException.
     */
    public SQLiteDatabase database;

    static final String PROGRAMS_DATA_TABLE_NAME = "myprogramdata";
    static final String PROGRAMS_DEMO_DATA_TABLE_NAME = "myprogramdemodata";
    static final String AUDIO_SOURCE_DATA_TABLE_NAME = "audiosourcedata";

    static final String PROGRAM_ID = "myprogramid";
    /**
     * The column name itself is spelled "noraml"; existing databases hold this exact name, so
     * correcting the spelling breaks reads of stored rows.
     */
    static final String PROGRAM_ICON_NORMAL = "myprogramiconnoraml";
    static final String PROGRAM_ICON_FOCUSED = "myprogramiconfocused";
    static final String PROGRAM_LABEL = "myprogramlabel";
    static final String PROGRAM_STREAMER = "myprogramstreamer";

    static final String AUDIO_SOURCE_ID = "audiosourceid";
    static final String AUDIO_SOURCE_ENABLE = "audiosourceenable";
    static final String AUDIO_SOURCE_LABEL = "audiosourcelabel";
    static final String AUDIO_SOURCE_STREAMERBTADDRESS = "audiosourcestreamerbtaddress";
    static final String AUDIO_SOURCE_SOURCEBTADDRESS = "audiosourcebtaddress";

    /**
     * File name of the SQLite database in the app's private database directory; renaming it starts
     * a new empty database.
     */
    private static final String DATABASE_NAME = "connectline.db";

    /**
     * Instantiate the DB helper
     * @param context Application or activity context
     */
    public ConnectLineDatabase(Context context) {
        helper = new DatabaseHelper(this, context, DATABASE_NAME);
    }

    //***********************************************************************************************
    // Audio Sources data access
    //***********************************************************************************************

    private Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy ) {
        // The trailing null means no LIMIT clause, so every matching row is returned.
        Cursor cursor = database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
        if (cursor != null) {
            // Moves to the first row so callers can read straight away; on an empty result this
            // returns false and the cursor stays before the first row, so check getCount() before
            // reading.
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Query audio source for selection specified
     * @param selection Genral parameter for 'WHERE' to query data
     * @param selectionArg Parameter values for defined selection
     * @return Cursor to query result, moved to its first row
     */
    public Cursor queryAudioSources(String selection, String[] selectionArg) { // select * from table where ...
        // Only these five columns are returned; _id is not included, so the cursor cannot back a
        // CursorAdapter, which requires an _id column.
        String columns[] = {AUDIO_SOURCE_ID,
                AUDIO_SOURCE_ENABLE,
                AUDIO_SOURCE_LABEL,
                AUDIO_SOURCE_STREAMERBTADDRESS,
                AUDIO_SOURCE_SOURCEBTADDRESS};
        return (query(AUDIO_SOURCE_DATA_TABLE_NAME, columns, selection, selectionArg, null, null, null));
    }

    /**
     * Update audio source with the given id for the given streamer
     * @param rowIndex The id of the audio source to update
     * @param values A {@link ContentValues} object containing the row's updated values.
     * @return The number of rows affected
     */
    public int updateAudioSource(int rowIndex, ContentValues values, String blueToothDevice) { // update table SET values where ...
        // Argument order must match the placeholders in the WHERE clause: streamer address first,
        // then source id.
        String[] args = new String[2];
        args[0] = blueToothDevice;
        args[1] = String.valueOf(rowIndex);
        return (database.update(AUDIO_SOURCE_DATA_TABLE_NAME, values, AUDIO_SOURCE_STREAMERBTADDRESS + "=? AND " + AUDIO_SOURCE_ID + "=?", args));
    }

    //***********************************************************************************************
    // CarouselPrograms data access
    //***********************************************************************************************

    /**
     * Update program with the given id for the current streamer and set new data values
     * @param Index The id of the program to update
     * @param values A {@link ContentValues} object containing the row's updated values.
     * @return The number of rows affected
     */
    public int updateProgram(int Index, ContentValues values) { // update table SET values where ...
        String streamerAddress ;
        // In demo mode programs are keyed by the fixed "dd:dd:dd:dd:dd:dd" streamer address, the
        // same one the schema upgrade writes for demo rows.
        if (DataStore.getInstance().isDemoMode()){
            streamerAddress ="dd:dd:dd:dd:dd:dd" ;
        } else {
            streamerAddress = BluetoothChatActivity.deviceAddress;
        }
        // Here the id comes first and the streamer address second, matching PROGRAM_ID=? AND
        // PROGRAM_STREAMER=?; the order differs from updateAudioSource.
        String[] args = new String[2];
        args[0] = String.valueOf(Index);
        args[1] = streamerAddress;
        return (database.update(PROGRAMS_DATA_TABLE_NAME, values, PROGRAM_ID + "=? AND " + PROGRAM_STREAMER + "=?", args));
    }
}
