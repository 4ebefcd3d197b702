/*
 * Holds the app's shared audio-source and program data in one lazily created instance. The data is
 * backed by the SQLite tables audiosourcedata and myprogramdata and by the MyPreferences shared
 * preferences. Most queries pick rows by a streamer address: the fixed demo address
 * dd:dd:dd:dd:dd:dd in demo mode, otherwise BluetoothChatActivity.deviceAddress. Sources are
 * loaded through loadAudioSource or loadAudioSourcesFromDb, which seed defaults when no rows exist
 * and otherwise copy rows into audioSources, updating elements already in the list in place.
 * createInstance must run before getInstance, since only it sets the context and database that
 * most methods use.
 */
package com.weldefen.connectline.b;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.weldefen.connectline.AppConfig;
import com.weldefen.connectline.InputSource;
import com.weldefen.connectline.R;
import com.weldefen.connectline.activity.BackDirSettingActivity;
import com.weldefen.connectline.activity.BluetoothChatActivity;
import com.weldefen.connectline.database.ConnectLineDatabase;
import com.weldefen.connectline.protocol.FrameCodec;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * DataStore is a singleton class that stores data objects for application. It exposes static properties that be accessed
 * from anywhere within this Android application. There's also a utility function that creates instance from SQLite database.
 */
public final class DataStore
{
    /**
     * Set once by whichever of getInstance or createInstance runs first; later calls of either
     * return it unchanged.
     */
    private static DataStore instance = null;

    private static String logTag = "AppData";

    /**
     * Set only by the context constructor; in an instance built by getInstance it stays null, so
     * any database method on that instance throws NullPointerException.
     */
    private ConnectLineDatabase dbHelper;

    /**
     *  AudioSource components
     */
    public String lastEvent;
    private Integer focusedSourceId;
    private String hashInput, focusedSourceName;
    private boolean demoMode;
    private HashMap sourceStates; // key = Integer sourceID, value = Integer eventID
    /**
     * Cursor from the last audio-source query; kept open between calls and closed before each new
     * query and in finalize.
     */
    private Cursor sourceCursor;
    private ArrayList<AudioSource> audioSources;

    /**
     * ProgramItem components
     */
    private ArrayList<ProgramEntry> programs;
    /**
     * Cursor from the last program query, closed before it is replaced and in finalize.
     */
    private Cursor programCursor;

    /**
     * Theme components
     */
    public static int appTheme, themeChanged = 0, dialogStyle, phoneState = 0;
    /**
     * Set only by the context constructor; getStreamingSources, seedAudioSources and every
     * preference read or write depend on it.
     */
    private Context context;

    /**
     * Both constructors start it as a fresh AppSettings, and setSettings replaces it as a whole.
     */
    private AppSettings settings;


    /**
     * Leaves dbHelper and context null, so only the in-memory members work on an instance built
     * this way.
     */
    private DataStore()
    {
        settings = new AppSettings();
        sourceStates = new HashMap();
        programs = new ArrayList<>();
        audioSources = new ArrayList<>();
    }

    private DataStore(Context context)
    {
        settings = new AppSettings();
        sourceStates = new HashMap();
        programs = new ArrayList<>();
        audioSources = new ArrayList<>();

        // initialize DB adapter with app context
        dbHelper = new ConnectLineDatabase(context);
        // Opens the writable database once; the direct inserts, deletes and program queries in
        // this class all use this handle.
        dbHelper.database = dbHelper.helper.getWritableDatabase();

        this.context = context;

        // This local SharedPreferences shadows the AppSettings field of the same name, so the
        // field keeps the instance set above.
        SharedPreferences settings = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

        // Theme index read from preferences, falling back to AppConfig.defaultTheme when unset;
        // applyTheme maps 0 to 3 and anything else to the primary theme.
        appTheme = settings.getInt("appTheme", AppConfig.defaultTheme);
    }

    /**
     * Retrieves singleton instance.
     *
     * @return Standard singleton {@link DataStore} instance.
     */
    public static DataStore getInstance()
    {
        // If this runs before createInstance, createInstance later returns this same context-less
        // instance and no database is ever opened.
        if (instance == null) {
            instance = new DataStore();
        }
        return instance;
    }

    /**
     * Retrieves singleton instance, initialized with application context property.
     *
     * @param context Current application context.
     * @return Singleton {@link DataStore} instance, with context property initialized.
     */
    public static DataStore createInstance(Context context)
    {
        // Only the first call's context is used; a later call with another context returns the
        // existing instance.
        if (instance == null) {
            instance = new DataStore(context);
        }
        return instance;
    }

    /**
     * Must run before the activity inflates its views, because Android applies a theme set with
     * setTheme only to views created afterwards. Themes 0 and 2 pair with alert_dialog_bl and
     * themes 1 and 3 with alert_dialog_wt. Any other index falls back to theme 0's styles, and the
     * chosen dialog style is stored in the static dialogStyle.
     */
    public static void applyTheme(Activity activity)
    {
        switch (appTheme) {
            case 0: {
                activity.setTheme(R.style.Theme_primarycolor);
                dialogStyle = R.style.alert_dialog_bl;
                break;
            }
            case 1: {
                activity.setTheme(R.style.Theme_secondarycolor);
                dialogStyle = R.style.alert_dialog_wt;
                break;
            }
            case 2: {
                activity.setTheme(R.style.Theme_primarycolor_hc);
                dialogStyle = R.style.alert_dialog_bl;
                break;
            }
            case 3: {
                activity.setTheme(R.style.Theme_secondarycolor_hc);
                dialogStyle = R.style.alert_dialog_wt;
                break;
            }
            default: {
                activity.setTheme(R.style.Theme_primarycolor);
                dialogStyle = R.style.alert_dialog_bl;
                break;
            }
        }
    }

    /**
     * Method returning MD5 string generated based on a reference string of characters
     *
     * @return String hash
     */
    public final String md5Hash()
    {
        // Stays empty when hashing fails, including when setHashInput was never called: the null
        // hashInput then throws a NullPointerException that the catch below swallows.
        String md5Hash = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(hashInput.getBytes()); // FIXME charset specific MD5
            byte[] digest = md.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                // Two hex digits a byte, so a byte of 0x0A gives "0a" and the result is always 32
                // characters.
                sb.append(String.format("%02x", digest[i] & 0xFF));
            }

            md5Hash = sb.toString();
        } catch (Exception e) {
            // fall back to an empty hash
        }

        return md5Hash;
    }

    public final void setHashInput(String reference)
    {
        // Must be called before md5Hash; the reference is only stored here and is hashed on each
        // md5Hash call.
        hashInput = reference;
    }

    public final AppSettings getSettings()
    {
        return settings;
    }

    public final void setSettings(AppSettings settings)
    {
        this.settings = settings;
    }

    public final boolean isDemoMode()
    {
        return demoMode;
    }

    public final void setDemoMode(boolean value)
    {
        // Logs only when switching on; each call with true logs again, even if demo mode is
        // already on.
        if (value) {
            BluetoothChatActivity.logEvent("DemoModeEntered", false);
        }
        demoMode = value;
    }

    public final String[] getStreamingSources()
    {
        // Needs the context set by createInstance; the length of the same array sets how many
        // sources seedAudioSources creates.
        return context.getResources().getStringArray(R.array.all_streaming_sources);
    }

    public final void putSourceState(Integer sourceId, Integer eventId)
    {
        // A later put for the same source replaces its state; the raw map accepts any key and
        // value.
        sourceStates.put(sourceId, eventId);
    }

    public final Integer getSourceState(Integer sourceId)
    {
        // Returns null for a source id that has no entry.
        return (Integer) sourceStates.get(sourceId);
    }

    public final void resetSourceStates()
    {
        // Clearing first drops states for any ids other than the seven InputSource codes re-added
        // below.
        sourceStates.clear();
        // Initialize all sources to state 0
        sourceStates.put(InputSource.TV.getCode(), 0);
        sourceStates.put(InputSource.MICROPHONE.getCode(), 0);
        sourceStates.put(InputSource.MUSIC_PLAYER.getCode(), 0);
        sourceStates.put(InputSource.FM.getCode(), 0);
        sourceStates.put(InputSource.TCOIL.getCode(), 0);
        sourceStates.put(InputSource.JACK.getCode(), 0);
        sourceStates.put(InputSource.PHONE.getCode(), 0);
    }

    public final Integer findActiveSource()
    {
        // HashMap iteration order is unspecified, so when several sources hold the matching state,
        // which one is returned is not defined. Demo mode looks for state 1 and normal mode for
        // state 2, and with no match the result is null. Example: states {TV:0, FM:2} outside demo
        // mode return FM's code.
        Iterator i = sourceStates.entrySet().iterator();

        while (i.hasNext()) {
            Map.Entry item = (Map.Entry) i.next();

            if (getInstance().demoMode) {
                if (getSourceState((Integer) item.getKey()) == 1) {
                    return (Integer) item.getKey();
                }
            } else if (getSourceState((Integer) item.getKey()) == 2) {
                return (Integer) item.getKey();
            }
        }
        return null;
    }

    public final static void resetStreamStates() {
        // Indexes the list by InputSource code, so audioSources must already be loaded with each
        // source at the position equal to its code; on an empty list get throws
        // IndexOutOfBoundsException.
        ArrayList<AudioSource> sources = DataStore.getInstance().getAudioSources();
        sources.get(InputSource.TV.getCode()).streamState = 0;
        sources.get(InputSource.MICROPHONE.getCode()).streamState = 0;
        sources.get(InputSource.MUSIC_PLAYER.getCode()).streamState = 0;
        sources.get(InputSource.FM.getCode()).streamState = 0;
        sources.get(InputSource.TCOIL.getCode()).streamState = 0;
        sources.get(InputSource.JACK.getCode()).streamState = 0;
        sources.get(InputSource.PHONE.getCode()).streamState = 0;

    }

    public final void loadAudioSource(String btAddress) // TODO Don't understand btAddress here, used as streamer address
    {
        String[] where = {btAddress};

        // Queries by the given streamer address, but loadAudioSourcesFromDb queries again with the
        // demo or connected address. The previous cursor is closed before it is replaced.
        if (sourceCursor != null) sourceCursor.close();
        sourceCursor = dbHelper.queryAudioSources("audiosourcestreamerbtaddress=?", where);

        if (sourceCursor != null) {
            if (sourceCursor.getCount() == 0) {
                // Seeding writes rows under the demo or connected address rather than btAddress,
                // so a later query by a different btAddress still finds none.
                seedAudioSources(context);
            } else {
                loadAudioSourcesFromDb();
            }
        }
    }

    public final void loadAudioSourcesFromDb()
    {
        // New elements are collected here only when audioSources starts empty, and they are added
        // in one step after the loop.
        ArrayList<AudioSource> loaded = new ArrayList<>();

        String btAddress = DataStore.getInstance().isDemoMode() ? "dd:dd:dd:dd:dd:dd" : BluetoothChatActivity.deviceAddress;
        String[] where = {btAddress};

        if (sourceCursor != null) sourceCursor.close();
        sourceCursor = dbHelper.queryAudioSources("audiosourcestreamerbtaddress=?", where);

        if (sourceCursor != null) {
            // If there are no AudioSource data in this context, create new defaults
            if (sourceCursor.getCount() == 0) {
                seedAudioSources(context);

            // Else if exactly 7 rows, populate collection
            } else if (sourceCursor != null && sourceCursor.getCount() == 7) {
                // A count from 1 to 6 matches no branch and leaves the list unchanged. With
                // exactly 7 rows, elements follow cursor row order rather than audiosourceid.
                if (sourceCursor.moveToFirst()) {
                    int index = 0;
                    do {
                        // With a non-empty list, rows overwrite elements 0 to 6 by position, which
                        // needs the list to hold at least seven elements.
                        if (!audioSources.isEmpty()) {
                            // If collection not empty, we can only replace values, not recreate elements
                            audioSources.get(index).
                                    sourceId = sourceCursor.getInt(sourceCursor.getColumnIndex("audiosourceid"));
                            audioSources.get(index).
                                    enabled = sourceCursor.getInt(sourceCursor.getColumnIndex("audiosourceenable"));
                            audioSources.get(index).
                                    label = sourceCursor.getString(sourceCursor.getColumnIndex("audiosourcelabel"));
                            audioSources.get(index).
                                    streamerAddress = sourceCursor.getString(sourceCursor.getColumnIndex("audiosourcestreamerbtaddress"));
                            audioSources.get(index).
                                    btAddress = sourceCursor.getString(sourceCursor.getColumnIndex("audiosourcebtaddress"));

                            index++;

                        } else {
                            AudioSource item = new AudioSource(
                                    sourceCursor.getInt(sourceCursor.getColumnIndex("audiosourceid")),
                                    sourceCursor.getInt(sourceCursor.getColumnIndex("audiosourceenable")),
                                    sourceCursor.getString(sourceCursor.getColumnIndex("audiosourcelabel")),
                                    sourceCursor.getString(sourceCursor.getColumnIndex("audiosourcestreamerbtaddress")),
                                    sourceCursor.getString(sourceCursor.getColumnIndex("audiosourcebtaddress"))
                            );

                            loaded.add(item);
                        }
                    } while (sourceCursor.moveToNext());

                    if (audioSources.isEmpty()) {
                        audioSources.addAll(loaded);
                    }
                }

            } else if (sourceCursor.getCount() > 7) {

                // More than seven rows share this streamer address here; the helper keeps rows 0
                // to 2 only when their source address matches the expected one.
                loadAudioSourcesFromCursor(sourceCursor);
            }
        }
    }

    public final void saveAudioSourceLabels(String btAddress)
    {
        // One ContentValues is reused, and its single label key is overwritten on each pass, so
        // each update carries only the current source's label.
        ContentValues values = new ContentValues();

        ArrayList<AudioSource> sources = DataStore.getInstance().getAudioSources();

        for (AudioSource item : sources) {
            values.put("audiosourcelabel", item.label);
            dbHelper.updateAudioSource(item.sourceId, values, btAddress);
        }

        // The demo address skips preferences. For any other address, the labels of the four
        // enabled sources below are kept under keys built from
        // BluetoothChatActivity.deviceAddress, not from the btAddress argument. btAddress must be
        // non-null for this check.
        if (!btAddress.equalsIgnoreCase("dd:dd:dd:dd:dd:dd")) {
            SharedPreferences app = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = app.edit();

            AudioSource tvItem = sources.get(InputSource.TV.getCode());
            if (tvItem.enabled == 1) {
                // Example: connected address S and TV source address T give the key "S:T" holding
                // the TV label; assignAudioSourceAddress called with streamer S and address T
                // reads it back.
                String key = BluetoothChatActivity.deviceAddress + ":" + tvItem.btAddress;
                editor.putString(key, tvItem.label);
            }
            AudioSource emicItem = sources.get(InputSource.MICROPHONE.getCode());
            if (emicItem.enabled == 1) {
                String key = BluetoothChatActivity.deviceAddress + ":" + emicItem.btAddress;
                editor.putString(key, emicItem.label);
            }
            AudioSource a2dpItem = sources.get(InputSource.MUSIC_PLAYER.getCode());
            if (a2dpItem.enabled == 1) {
                String key = BluetoothChatActivity.deviceAddress + ":" + a2dpItem.btAddress;
                editor.putString(key, a2dpItem.label);
            }
            AudioSource lpaItem = sources.get(InputSource.PHONE.getCode());
            if (lpaItem.enabled == 1) {
                String key = BluetoothChatActivity.deviceAddress + ":" + lpaItem.btAddress;
                editor.putString(key, lpaItem.label);
            }
            // commit writes synchronously and returns only after the preferences are stored.
            editor.commit();
            // TODO For the time being, other enabled profiles will be ignored
        }
    }

    public final void updateAudioSource(AudioSource item, String btAddress)
    {
        ContentValues values = new ContentValues();

        // Only the enabled flag is written; the label and addresses in the row stay as they are.
        values.put("audiosourceenable", item.enabled);

        dbHelper.updateAudioSource(item.sourceId, values, btAddress);
    }

    public final void updateAllAudioSources(String btAddress)
    {
        // Writes every source's enabled flag for the given streamer address, reusing one
        // ContentValues whose only key is overwritten on each pass.
        ContentValues values = new ContentValues();
        ArrayList<AudioSource> sources = DataStore.getInstance().getAudioSources();
        for (AudioSource item : sources) {
            values.put("audiosourceenable", item.enabled);
            dbHelper.updateAudioSource(item.sourceId, values, btAddress);
        }
    }

    public final int assignAudioSourceAddress(String btAddress, String streamerBtAddress, int sourceId)
    {
        SharedPreferences app = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        String key = streamerBtAddress + ":" + btAddress;
        String label;

        // A key seen for the first time is stored with an empty label, so the source starts
        // unlabeled until saveAudioSourceLabels stores a name under that key.
        if (app.contains(key)) {
            label = app.getString(key, "");
        } else {
            SharedPreferences.Editor editor = app.edit();
            editor.putString(key, "");
            editor.commit();
            label = "";
        }

        ContentValues values = new ContentValues();
        ArrayList<AudioSource> sources = DataStore.getInstance().getAudioSources();

        values.put("audiosourcebtaddress", btAddress);
        values.put("audiosourcelabel", label);

        // sourceId is a list position here. The database row is chosen by that element's own
        // sourceId field and by the connected address, not by streamerBtAddress, and dbHelper's
        // result is returned unchanged.
        sources.get(sourceId).btAddress = btAddress;
        sources.get(sourceId).label = label;

        return dbHelper.updateAudioSource(
                sources.get(sourceId).sourceId,
                values, BluetoothChatActivity.deviceAddress);
    }


    /**
     * This helper method loads configuration/source status from a cursor and stogres it into the respectiv
     * individual property fiels in a DataStore object
     *
     * @param cursor Cursor with pre-set query against datbase
     */
    private void loadAudioSourcesFromCursor(Cursor cursor)
    {
        // Moves to the first row itself; a null or empty cursor leaves the list unchanged.
        if (cursor != null && cursor.moveToFirst()) {

            ArrayList<AudioSource> loaded = new ArrayList<>();
            int index = 0;

            do {
                // Rows other than 0, 1 and 2 keep this fixed value instead of the source address
                // stored in the row.
                String btAddress = "00:00:00:00:00:00";
                String streamerAddress = cursor.getString(cursor.getColumnIndex("audiosourcestreamerbtaddress"));
                int tableId = cursor.getInt(cursor.getColumnIndex("audiosourceid"));

                // Only rows of sources 0, 1 and 2 that match the known source address are kept
                if (tableId == 0) {
                    btAddress = cursor.getString(cursor.getColumnIndex("audiosourcebtaddress"));
                    if (!btAddress.equalsIgnoreCase(FrameCodec.tvMAC)) {
                        // In a do-while, continue jumps to the loop condition, so the row is
                        // skipped and the cursor advances without touching index. Example: a row
                        // with id 0 whose address differs from FrameCodec.tvMAC only in letter
                        // case is still kept.
                        continue;
                    }
                } else if (tableId == 1) {
                    btAddress = cursor.getString(cursor.getColumnIndex("audiosourcebtaddress"));
                    if (!btAddress.equalsIgnoreCase(FrameCodec.emicMAC)) {
                        continue;
                    }
                } else if (tableId == 2) {
                    btAddress = cursor.getString(cursor.getColumnIndex("audiosourcebtaddress"));
                    if (!btAddress.equalsIgnoreCase(FrameCodec.a2dpMAC)) {
                        continue;
                    }
                }

                int sourceId = tableId;
                int sourceEnable = cursor.getInt(cursor.getColumnIndex("audiosourceenable"));
                String sourceLabel = cursor.getString(cursor.getColumnIndex("audiosourcelabel"));

                // Rows past the end of an existing list are dropped; an empty list takes all the
                // collected rows below.
                if (index < audioSources.size()) {
                    audioSources.get(index).sourceId = sourceId;
                    audioSources.get(index).enabled = sourceEnable;
                    audioSources.get(index).label = sourceLabel;
                    audioSources.get(index).streamerAddress = streamerAddress;
                    audioSources.get(index).btAddress = btAddress;
                    // index counts only kept rows, so the n-th kept row overwrites element n.
                    index++;
                } else {
                    AudioSource item = new AudioSource(sourceId, sourceEnable, sourceLabel,
                            cursor.getString(cursor.getColumnIndex("audiosourcestreamerbtaddress")),
                            btAddress);
                    loaded.add(item);
                }
            } while (sourceCursor.moveToNext());

            if (audioSources.isEmpty()) {
                audioSources.addAll(loaded);
            }
        }
    }

    public final void loadPrograms()
    {
        // Demo mode reads the programs stored under the demo address, otherwise those of the
        // connected device.
        String btAddress = DataStore.getInstance().isDemoMode() ? "dd:dd:dd:dd:dd:dd" : BluetoothChatActivity.deviceAddress;

        if (programCursor != null) programCursor.close();
        programCursor = dbHelper.database.query("myprogramdata",
                new String[]{"myprogramid", "myprogramiconnoraml", "myprogramiconfocused", "myprogramlabel",
                        "myprogramstreamer"},
                "myprogramstreamer=?", new String[]{btAddress}, null, null, null, null);

        if (programCursor != null) {
            // Positions on the first row so the do-while below reads it before its first
            // moveToNext.
            programCursor.moveToFirst();
        }

        if (programCursor != null) {
            if (programCursor.getCount() == 0) {
                programs.clear();
                // Outside demo mode, programs received while the connection was pending are copied
                // into memory and inserted into the table. Clearing the pending list and the flag
                // afterwards keeps a later load from inserting them a second time.
                if (!DataStore.getInstance().isDemoMode() && BluetoothChatActivity.connectionPending && BluetoothChatActivity.pendingPrograms != null) {
                    programs.addAll(BluetoothChatActivity.pendingPrograms);

                    for (int i = 0; i < BluetoothChatActivity.pendingPrograms.size(); i++) {
                        insertProgram(BluetoothChatActivity.pendingPrograms.get(i));
                    }
                    BluetoothChatActivity.pendingPrograms.clear();
                    BluetoothChatActivity.connectionPending = false;
                }
            } else {
                int iconNormal;
                int iconFocused;
                String label;
                int programId;
                ArrayList<ProgramEntry> loaded = new ArrayList<>();

                do {
                    programId = programCursor.getInt(programCursor.getColumnIndex("myprogramid"));
                    iconNormal = programCursor.getInt(programCursor.getColumnIndex("myprogramiconnoraml"));
                    iconFocused = programCursor.getInt(programCursor.getColumnIndex("myprogramiconfocused"));
                    label = programCursor.getString(programCursor.getColumnIndex("myprogramlabel"));

                    // Rows go into a separate list first, so programs is replaced only after the
                    // whole cursor has been read.
                    loaded.add(new ProgramEntry(programId, iconNormal, label));
                } while (programCursor.moveToNext());

                programs.clear();
                programs.addAll(loaded);
            }
        } else {
            programs.clear();
        }
    }

    /**
     * Delete all DB records for specified btAddress
     */
    public final int clearPrograms()
    {
        // Memory is cleared even if the delete matches no rows; the return value is SQLite's count
        // of rows deleted for the demo or connected address.
        programs.clear();

        String btAddress = DataStore.getInstance().isDemoMode() ? "dd:dd:dd:dd:dd:dd" : BluetoothChatActivity.deviceAddress;
        String[] where = {btAddress};

        return dbHelper.database.delete("myprogramdata",
                "myprogramstreamer=?", where);
    }

    /**
     * Update DB using current item value
     */
    public final void saveProgram(ProgramEntry item)
    {
        ContentValues values = new ContentValues();

        values.put("myprogramid", item.programId);
        values.put("myprogramiconnoraml", item.iconNormal);
        values.put("myprogramlabel", item.label);
        values.put("myprogramstreamer",
                isDemoMode() ? "dd:dd:dd:dd:dd:dd" : BluetoothChatActivity.deviceAddress);

        // Sets the id, normal icon, label and streamer columns; dbHelper.updateProgram chooses the
        // row to change from programId.
        dbHelper.updateProgram(item.programId, values);
    }

    /**
     * Updates DB using a {@link java.util.List} of valued ItemModel objects
     */
    public final void savePrograms(ArrayList<ProgramEntry> other)
    {
        // One ContentValues is reused; all four keys are overwritten on each pass, so each update
        // carries only the current item's values.
        ContentValues values = new ContentValues();

        for (ProgramEntry item : other) {
            values.put("myprogramid", item.programId);
            values.put("myprogramiconnoraml", item.iconNormal);
            values.put("myprogramlabel", item.label);
            values.put("myprogramstreamer",
                    isDemoMode() ? "dd:dd:dd:dd:dd:dd" : BluetoothChatActivity.deviceAddress);

            dbHelper.updateProgram(item.programId, values);
        }
    }

    /**
     * Adds a single device item to DB
     */
    public final void insertProgram(ProgramEntry item)
    {
        ContentValues values = new ContentValues();

        values.put("myprogramid", item.programId);
        values.put("myprogramiconnoraml", item.iconNormal);
        values.put("myprogramlabel", item.label);
        values.put("myprogramstreamer",
                isDemoMode() ? "dd:dd:dd:dd:dd:dd" : BluetoothChatActivity.deviceAddress);

        // The insert result is not checked; SQLite returns -1 on failure, and that value is
        // dropped here.
        dbHelper.database.insert("myprogramdata", null, values);
    }

    /**
     * Deletes an item from DB
     */
    public final int deleteProgram(int programId)
    {
        String btAddress = DataStore.getInstance().isDemoMode() ? "dd:dd:dd:dd:dd:dd" : BluetoothChatActivity.deviceAddress;
        String[] where = {Integer.toString(programId), btAddress};

        // Deletes only rows that match both the id and the current streamer address, so the same
        // id under another streamer is kept; returns the number of rows deleted.
        return dbHelper.database.delete("myprogramdata",
                "myprogramid=? AND myprogramstreamer=?", where);
    }

    @Override
    protected final void finalize() throws Throwable
    {
        // Runs only if the garbage collector reclaims this instance, which cannot happen while the
        // static instance field still refers to it.
        super.finalize();
        if (programCursor != null) {
            programCursor.close();
        }
        if (sourceCursor != null) {
            sourceCursor.close();
        }
        if (dbHelper != null) {
            dbHelper.database.close();
        }
    }


    public final ArrayList<ProgramEntry> getPrograms()
    {
        // Returns the live list, so a caller's changes affect what later loads and clears see.
        return programs;
    }

    public final void setProgram(int position, ProgramEntry item)
    {
        // position must lie between 0 and size()-1, or ArrayList.set throws
        // IndexOutOfBoundsException. The change stays in memory until saveProgram or savePrograms
        // writes it.
        programs.set(position, item);
    }

    public final ArrayList<AudioSource> getAudioSources()
    {
        // Returns the live list that the load, seed and save methods all read and update in place.
        return audioSources;
    }

    public final void setFocusedSourceName(String name)
    {
        focusedSourceName = name;
    }

    public final void setFocusedSourceId(int sourceId)
    {
        focusedSourceId = sourceId;
    }

    private void seedAudioSources(Context context)
    {
        // The length of this resource array sets how many sources are created or reset, and each
        // source's id equals its array index.
        String[] allStreaming = context.getResources().getStringArray(R.array.all_streaming_sources);

        String btAddress = DataStore.getInstance().isDemoMode() ? "dd:dd:dd:dd:dd:dd" : BluetoothChatActivity.deviceAddress;

        // A list of 1 to 6 elements, or more than 7, is kept as it is, and its current elements
        // are still inserted below.
        if (audioSources.size() <= 0) {

            // FM starts disabled when AppConfig.phoneVariant is set
            for (int sourceId = 0; sourceId < allStreaming.length; sourceId++) {
                AudioSource item;

                // With AppConfig.phoneVariant, FM starts disabled and all other sources enabled.
                if (AppConfig.phoneVariant && (sourceId == InputSource.FM.getCode())) {
                    item = new AudioSource(sourceId, 0, "",
                            btAddress,
                            "00:00:00:00:00:00");
                } else {
                    item = new AudioSource(sourceId, 1, "",
                            btAddress,
                            "00:00:00:00:00:00");
                }
                audioSources.add(item);
            }
        } else if (audioSources.size() == 7) {
            // Reset the existing elements to default values.
            for (int sourceId = 0; sourceId < allStreaming.length; sourceId++) {

                audioSources.get(sourceId).label = "";

                if (AppConfig.phoneVariant && (sourceId == InputSource.FM.getCode())) {
                    audioSources.get(sourceId).enabled = 0;
                } else {
                    audioSources.get(sourceId).enabled = 1;
                }

                audioSources.get(sourceId).btAddress = "00:00:00:00:00:00";
                audioSources.get(sourceId).streamerAddress = btAddress;
            }
        }

        ContentValues values = new ContentValues();

        // Inserts a new row for every element without checking for existing ones; both callers
        // reach here only after a query returned no rows for some address.
        for (AudioSource item : DataStore.getInstance().getAudioSources()) {
            values.put("audiosourceid", item.sourceId);
            values.put("audiosourceenable", item.enabled);
            values.put("audiosourcelabel", item.label);
            values.put("audiosourcestreamerbtaddress", item.streamerAddress);
            values.put("audiosourcebtaddress", item.btAddress);
            dbHelper.database.insert("audiosourcedata", null, values);
        }
    }

    /**
     * Loads values for BackDir configurations from SharedPreferences
     */
    public final void loadBackDirSettings()
    {
        // Missing keys fall back to false for backdir_state and to AppConfig.shortIntervalSeconds
        // for backdir_timer. The values go into static fields of other classes, not into this
        // instance.
        SharedPreferences app = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

        AppConfig.backDirEnabled = app.getBoolean("backdir_state", false);
        BackDirSettingActivity.backDirTimer = app.getInt("backdir_timer", AppConfig.shortIntervalSeconds);
    }

}
