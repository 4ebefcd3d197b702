/*
 * Creates and upgrades the local SQLite schema for program and audio source rows at schema version
 * 4. onCreate builds the programs and audio source tables. onUpgrade handles only the move from
 * version 3 to 4: it reads the old rows first and hands the live programs and sources to static
 * fields on BluetoothChatActivity, along with the connectionPending and sendZeroMessage flags. It
 * then drops all three tables, recreates the schema and writes the demo rows back. The static
 * helpers act only on the database handle passed to them.
 */
package com.weldefen.connectline.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.weldefen.connectline.activity.BluetoothChatActivity;
import com.weldefen.connectline.b.AudioSource;
import com.weldefen.connectline.b.ProgramEntry;

import java.util.ArrayList;

public final class DatabaseHelper extends SQLiteOpenHelper {
    
    final ConnectLineDatabase owner;

    /**
     * Passing version 4 makes the framework call onCreate for a new database file, and
     * onUpgrade(db, 3, 4) when it opens one stored at version 3.
     */
    public DatabaseHelper(ConnectLineDatabase o, Context context, String name) {	
    	// null parameter is for a custom CursorFactory
        super(context, name, null, 4);
        owner = o;
    }

    /**
     * IF NOT EXISTS lets onUpgrade call this again after dropping tables; only the programs and
     * audio source tables are created here, not the demo programs table.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    	
		// Create database structure
    	// _id is handled by the Android SQLite constraints
    	// user data
		db.execSQL("CREATE TABLE IF NOT EXISTS " + ConnectLineDatabase.PROGRAMS_DATA_TABLE_NAME+
				"(_id integer primary key autoincrement,"+ 
                ConnectLineDatabase.PROGRAM_ID + " INTEGER, " +
                ConnectLineDatabase.PROGRAM_ICON_NORMAL + " INTEGER, "  +
                ConnectLineDatabase.PROGRAM_ICON_FOCUSED + " INTEGER, "  +
                ConnectLineDatabase.PROGRAM_LABEL + " TEXT, " +
                ConnectLineDatabase.PROGRAM_STREAMER + " TEXT" +
				");");
		// audio sources
		db.execSQL("CREATE TABLE IF NOT EXISTS " + ConnectLineDatabase.AUDIO_SOURCE_DATA_TABLE_NAME+
				"(_id integer primary key autoincrement,"+
				ConnectLineDatabase.AUDIO_SOURCE_ID + " INTEGER, " +
				ConnectLineDatabase.AUDIO_SOURCE_ENABLE + " INTEGER, "  +
				ConnectLineDatabase.AUDIO_SOURCE_LABEL + " TEXT, " +
				ConnectLineDatabase.AUDIO_SOURCE_STREAMERBTADDRESS + " TEXT, " +
				ConnectLineDatabase.AUDIO_SOURCE_SOURCEBTADDRESS + " TEXT" +
				");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Any other version pair falls through and leaves the existing tables and rows untouched.
        if (oldVersion == 3 && newVersion == 4) {
            // read current programs data from database:
            BluetoothChatActivity.pendingPrograms = readPrograms(db, ConnectLineDatabase.PROGRAMS_DATA_TABLE_NAME);
            // connectionPending is raised only when at least one live program was read; an empty
            // table leaves it as it was.
            if ((BluetoothChatActivity.pendingPrograms != null) && (BluetoothChatActivity.pendingPrograms.size() > 0)) {
                BluetoothChatActivity.connectionPending = true;
                // remapIcons changes the entries in place, so pendingPrograms already carries the
                // new icon ids.
                remapIcons(BluetoothChatActivity.pendingPrograms);
            }
            // read demo programs data from database:
            ArrayList<ProgramEntry> demoPrograms = readPrograms(db, ConnectLineDatabase.PROGRAMS_DEMO_DATA_TABLE_NAME);
            // The demo list is remapped before it is written back, so the recreated programs table
            // stores only new icon ids for demo rows.
            remapIcons(demoPrograms);
            // read demo audio sources data from database:
            ArrayList<AudioSource> demoSources = readAudioSources(db, "demo");
            // read current audio sources from database:
            BluetoothChatActivity.pendingSources = readAudioSources(db, "connected");
            // check to send zero message to connected device:
            if (BluetoothChatActivity.pendingSources != null) {
                // sendZeroMessage is set to true as soon as any pending source has a non-empty
                // label; nothing here sets it back to false.
                for (int i = 0; i < BluetoothChatActivity.pendingSources.size(); i++) {
                    // readAudioSources returns a null label when the column is NULL.
                    if(BluetoothChatActivity.pendingSources.get(i).label != null && !BluetoothChatActivity.pendingSources.get(i).label.isEmpty()) {
                        BluetoothChatActivity.sendZeroMessage = true;
                        break;
                    }
                }
                // first match only
                if(BluetoothChatActivity.sendZeroMessage) {
                    for (int j = 0; j < BluetoothChatActivity.pendingSources.size(); j++) {
                        if (BluetoothChatActivity.pendingSources.get(j).label != null && !BluetoothChatActivity.pendingSources.get(j).label.isEmpty()) {
                            BluetoothChatActivity.sendZeroMessage = true;
                            break;
                        }
                    }
                }
            }
            // drop all tables:
            db.execSQL("DROP TABLE IF EXISTS " + ConnectLineDatabase.PROGRAMS_DEMO_DATA_TABLE_NAME);
            // Tables are dropped only after every read above, since the rows still needed are by
            // then held in the lists read from them.
            db.execSQL("DROP TABLE IF EXISTS " + ConnectLineDatabase.PROGRAMS_DATA_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + ConnectLineDatabase.AUDIO_SOURCE_DATA_TABLE_NAME);
            // recreate database structure
            onCreate(db);
            // write back demo programs back into programs database:
            ContentValues values = new ContentValues();
            // Only demo programs are written back, tagged with the fixed streamer address that
            // ConnectLineDatabase.updateProgram also uses in demo mode; live programs remain only
            // in pendingPrograms. The focused icon column is never put, so it stays NULL. One
            // ContentValues is reused, and every key is overwritten on each pass.
            for (ProgramEntry d : demoPrograms) {
                values.put(ConnectLineDatabase.PROGRAM_ID, d.programId);
                values.put(ConnectLineDatabase.PROGRAM_ICON_NORMAL, d.iconNormal);
                values.put(ConnectLineDatabase.PROGRAM_LABEL, d.label);
                values.put(ConnectLineDatabase.PROGRAM_STREAMER,"dd:dd:dd:dd:dd:dd");
                db.insert(ConnectLineDatabase.PROGRAMS_DATA_TABLE_NAME,null,values);
            }
            // wright back audio sources data:
            writeAudioSources(db, demoSources);
        }
    }

    /**
     * Replaces each entry's iconNormal using the table below; ids of 6 or less, and ids above 6
     * that are not listed, keep their value. Each entry is looked up once, so a stored 8 becomes
     * 68 and that 68 is not mapped again. A null or empty list is left alone.
     */
    private static void remapIcons(ArrayList<ProgramEntry> ar) {
        if ((ar != null) && (ar.size() > 0)) {
            for (int i = 0; i < ar.size(); i++) {
                int icon_id = ar.get(i).iconNormal;
                if (icon_id > 6) {          // map old icon ids above 6 to the new icon ids
                    switch (icon_id) {
                        case 8: icon_id = 68; break;
                        case 10: icon_id = 22; break;
                        case 12: icon_id = 46; break;
                        case 14: icon_id = 20; break;
                        case 16: icon_id = 62; break;
                        case 18: icon_id = 14; break;
                        case 20: icon_id = 52; break;
                        case 22: icon_id = 40; break;
                        case 24: icon_id = 30; break;
                        case 26: icon_id = 66; break;
                        case 28: icon_id = 38; break;
                        case 30: icon_id = 36; break;
                        case 32: icon_id = 74; break;
                        case 34: icon_id = 56; break;
                        case 36: icon_id = 32; break;
                        case 38: icon_id = 64; break;
                        case 40: icon_id = 72; break;
                        case 42: icon_id = 8; break;
                        case 44: icon_id = 48; break;
                        case 46: icon_id = 44; break;
                        case 48: icon_id = 34; break;
                        case 50: icon_id = 26; break;
                        case 52: icon_id = 60; break;
                        case 54: icon_id = 58; break;
                        case 56: icon_id = 70; break;
                        case 58: icon_id = 12; break;
                        case 60: icon_id = 54; break;
                        case 62: icon_id = 16; break;
                        case 64: icon_id = 42; break;
                        case 66: icon_id = 24; break;
                        case 68: icon_id = 18; break;
                        case 70: icon_id = 28; break;
                        case 72: icon_id = 50; break;
                        case 74: icon_id = 10; break;
                        default: break;
                    }
                }
                ar.get(i).iconNormal = icon_id;
            }
        }
    }

    /**
     * Reads every row of table t into ProgramEntry objects holding id, normal icon and label; a
     * null database, null cursor or empty table yields an empty list, never null.
     */
    private static ArrayList<ProgramEntry> readPrograms (SQLiteDatabase d, String t) {
        ArrayList<ProgramEntry> arrayList = new ArrayList<>();
        if (d != null) {
            Cursor c = d.query(t, null, null, null, null, null, null);
            // moveToFirst is false for an empty result, so the do-while runs only when a first row
            // exists.
            if (c != null && c.moveToFirst() && c.getCount() != 0) {
                do {
                    int pId = c.getInt(c.getColumnIndex(ConnectLineDatabase.PROGRAM_ID));
                    int pIcon = c.getInt(c.getColumnIndex(ConnectLineDatabase.PROGRAM_ICON_NORMAL));
                    int pIconFoc = c.getInt(c.getColumnIndex(ConnectLineDatabase.PROGRAM_ICON_FOCUSED));
                    String pLabel = c.getString(c.getColumnIndex(ConnectLineDatabase.PROGRAM_LABEL));
                    arrayList.add(new ProgramEntry(pId, pIcon, pLabel));
                } while (c.moveToNext());
            }
            // The cursor is closed before returning, whether or not rows were read.
            if (c != null) c.close();
        }
        return arrayList;
    }

    /**
     * Returns the audio sources whose streamer address equals s; the result is empty when nothing
     * matches.
     */
    private static ArrayList<AudioSource> readAudioSources (SQLiteDatabase d, String s) {
        String[] columns = new String[] { ConnectLineDatabase.AUDIO_SOURCE_ID,
                ConnectLineDatabase.AUDIO_SOURCE_ENABLE,
                ConnectLineDatabase.AUDIO_SOURCE_LABEL,
                ConnectLineDatabase.AUDIO_SOURCE_STREAMERBTADDRESS,
                ConnectLineDatabase.AUDIO_SOURCE_SOURCEBTADDRESS };
        String selection = ConnectLineDatabase.AUDIO_SOURCE_STREAMERBTADDRESS + "=?" ;
        String[] selectionArg = new String[] {s};
        // The streamer address is bound as a parameter; onUpgrade passes the literal values "demo"
        // and "connected".
        Cursor c = d.query(ConnectLineDatabase.AUDIO_SOURCE_DATA_TABLE_NAME, columns, selection, selectionArg, null, null, null, null);
        ArrayList<AudioSource> arrayList = new ArrayList<>();
        if (c != null && c.moveToFirst() && c.getCount() != 0) {
            do {
                int aId = c.getInt(c.getColumnIndex(ConnectLineDatabase.AUDIO_SOURCE_ID));
                int aEnable = c.getInt(c.getColumnIndex(ConnectLineDatabase.AUDIO_SOURCE_ENABLE));
                String aLabel = c.getString(c.getColumnIndex(ConnectLineDatabase.AUDIO_SOURCE_LABEL));
                String aAdress = c.getString(c.getColumnIndex(ConnectLineDatabase.AUDIO_SOURCE_STREAMERBTADDRESS));
                String sAdress = c.getString(c.getColumnIndex(ConnectLineDatabase.AUDIO_SOURCE_SOURCEBTADDRESS));
                arrayList.add(new AudioSource(aId, aEnable, aLabel, aAdress, sAdress));
            } while (c.moveToNext());
        }
        if (c != null) c.close();
        return arrayList;
    }

    /**
     * Inserts one row per source, keeping id, enable flag and label but writing fixed streamer and
     * source addresses in place of the stored ones; an empty list inserts nothing. cv is reused
     * and fully overwritten for each row.
     */
    private static void writeAudioSources (SQLiteDatabase d, ArrayList<AudioSource> arr) {
        ContentValues cv = new ContentValues();
        for (AudioSource as : arr) {
            cv.put(ConnectLineDatabase.AUDIO_SOURCE_ID, as.sourceId);
            cv.put(ConnectLineDatabase.AUDIO_SOURCE_ENABLE, as.enabled);
            cv.put(ConnectLineDatabase.AUDIO_SOURCE_LABEL, as.label);
            cv.put(ConnectLineDatabase.AUDIO_SOURCE_STREAMERBTADDRESS, "dd:dd:dd:dd:dd:dd");
            cv.put(ConnectLineDatabase.AUDIO_SOURCE_SOURCEBTADDRESS, "00:00:00:00:00:00");
            d.insert(ConnectLineDatabase.AUDIO_SOURCE_DATA_TABLE_NAME, null, cv);

        }
    }
}
