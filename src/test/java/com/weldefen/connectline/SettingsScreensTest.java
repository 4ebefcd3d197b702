/*
 * Drives the settings screens through AppHost, either connected to a StandInStreamer (connect) or
 * in demo mode (demo), and checks what each screen leaves in DataStore, SharedPreferences and the
 * SQLite database and which frames it writes to the streamer. The helpers all read from the
 * topmost activity, so each lookup depends on the screen that the last click or back left open.
 * One test swaps in a fresh AppHost partway through to check that values survive a restart; the
 * @After shutdown closes whichever host is current at the end. Settings list positions are fixed
 * across the tests: 0 to 5 open screens, 6 asks to reset, and 7 is the demo switch.
 */
package com.weldefen.connectline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.weldefen.connectline.activity.AboutActivity;
import com.weldefen.connectline.activity.AppThemeActivity;
import com.weldefen.connectline.activity.BackDirSettingActivity;
import com.weldefen.connectline.activity.BluetoothChatActivity;
import com.weldefen.connectline.activity.ExternalDeviceVolActivity;
import com.weldefen.connectline.activity.GatewaySettingsActivity;
import com.weldefen.connectline.activity.RingToneCell;
import com.weldefen.connectline.activity.RingToneLandline;
import com.weldefen.connectline.activity.SettingsActivity;
import com.weldefen.connectline.activity.StreamingSourcesActivity;
import com.weldefen.connectline.b.AppSettings;
import com.weldefen.connectline.b.DataStore;
import com.weldefen.connectline.b.ProgramEntry;
import com.weldefen.connectline.carousel.CarouselView;
import com.weldefen.connectline.carousel.CarrouselActivity;
import com.weldefen.connectline.myprograms.MyProgramsActivity;
import com.weldefen.connectline.myprograms.ProgramIconActivity;
import com.weldefen.connectline.protocol.FrameCodec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import streamer.StandInStreamer;

/** Every screen of the settings list, connected to the stand-in streamer and in demo mode. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /**
     * Not final because typedSourceNamesShowOnTheCarouselAndSurviveARestart replaces it mid-test.
     */
    private AppHost host = new AppHost();

    @After
    public void shutdown() {
        host.shutdown();
    }

    /** Connected to the stand-in streamer, on the carousel, once the streamer's reads are done. */
    private StandInStreamer connect() throws Exception {
        // Reuses a streamer that a test has already registered and primed, as the streaming-levels
        // and restart tests do, and registers a new one only when there is none.
        StandInStreamer streamer = host.streamer != null ? host.streamer : host.connectStreamer("Streamer 3");
        host.launch();
        // Waiting for firmwareVersion in the preferences, not just for the carousel, makes sure
        // the start-up reads have landed before a test reads or changes settings.
        host.runUntil(() -> host.top() instanceof CarrouselActivity
                && prefs().contains("firmwareVersion"), 30);
        return streamer;
    }

    /**
     * With no streamer registered, the launch lands on the no-connection screen, and btn_small
     * there enters demo mode.
     */
    private void demo() {
        host.launch();
        host.click(R.id.btn_small);
    }

    private SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE; the file is reached through the top activity, so some
        // screen must be open.
        return host.top().getSharedPreferences("MyPreferences", 0);
    }

    /** The list's own row view at position, scrolled into sight. */
    private View row(int listId, int position) {
        AbsListView list = host.top().findViewById(listId);
        // Only visible rows exist as children, so the list is scrolled to the position first and
        // the child index is the position minus the first visible position: for position 7 with
        // rows from 3 shown, child 4 is returned.
        list.setSelection(position);
        host.settle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private void tap(View view) {
        // settle afterwards lets the work posted by the click run before the test looks again.
        view.performClick();
        host.settle();
    }

    private String text(int id) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    private String drawable(Drawable drawable) {
        // Works only for drawables that Robolectric loaded from a resource id, which is turned
        // back into its entry name, such as white_hc_icon_carousel_tv.
        return host.top().getResources().getResourceEntryName(shadowOf(drawable).getCreatedFromResId());
    }

    private String programs() {
        List<String> out = new ArrayList<>();
        for (ProgramEntry p : DataStore.getInstance().getPrograms()) {
            // Each entry prints as id/iconNormal/label, so program 2 with icon 8 named Walk gives
            // [2/8/Walk], and an empty store gives [].
            out.add(p.programId + "/" + p.iconNormal + "/" + p.label);
        }
        return out.toString();
    }

    /** The source names the carousel shows. */
    private List<String> carouselNames() {
        CarouselView carousel = host.top().findViewById(R.id.fancyCoverFlow);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < carousel.getAdapter().getCount(); i++) {
            // Each item is built fresh from the adapter with no view to reuse, and its name is
            // read from the content description of the item's first child.
            ViewGroup item = (ViewGroup) carousel.getAdapter().getView(i, null, carousel);
            names.add(item.getChildAt(0).getContentDescription().toString());
        }
        return names;
    }

    private void confirmReset() {
        // Position 6 only asks first; nothing changes until the dialog's positive button is
        // clicked.
        host.clickItem(R.id.listSettings, 6);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    @Test
    public void settingsRowsOpenTheirScreensAndTheDemoSwitchEntersAndLeavesDemoMode() throws Exception {
        connect();
        host.click(R.id.btn_setting);
        // Positions 0 to 5 must open these screens in this order; back after each one must return
        // to SettingsActivity, which is checked once the loop ends.
        Class<?>[] screens = {MyProgramsActivity.class, ExternalDeviceVolActivity.class,
                StreamingSourcesActivity.class, GatewaySettingsActivity.class, AppThemeActivity.class,
                AboutActivity.class};
        for (int i = 0; i < screens.length; i++) {
            host.clickItem(R.id.listSettings, i);
            assertEquals(screens[i], host.top().getClass());
            host.back();
        }
        assertTrue(host.top() instanceof SettingsActivity);

        // The app is connected, so the demo switch on row 7 starts off.
        ToggleButton demoSwitch = row(R.id.listSettings, 7).findViewById(R.id.switch_setting_item);
        assertFalse(demoSwitch.isChecked());
        tap(demoSwitch);
        assertTrue(DataStore.getInstance().isDemoMode());
        // The row is looked up again instead of reusing demoSwitch, so the second tap goes to
        // whichever view the list holds after settling.
        tap(row(R.id.listSettings, 7).findViewById(R.id.switch_setting_item));
        assertFalse(DataStore.getInstance().isDemoMode());
    }

    @Test
    public void resetAppAsksThenClearsProgramsNamesThemeAndPutsBackStreamerDefaults() throws Exception {
        StandInStreamer streamer = connect();
        // Byte 0 gets 0xF7 and byte 3 gets 1, both away from what the reset sends, so it has
        // something to undo; the wait on dispenserSettings[3] makes sure the app has taken the
        // indication before the reset.
        streamer.settings[0] = (byte) 0xF7;
        streamer.settings[3] = 1;
        streamer.indicate(StandInStreamer.SETTINGS, streamer.settings.clone());
        host.runUntil(() -> FrameCodec.dispenserSettings[3] == 1, 5);
        DataStore store = DataStore.getInstance();
        // A program, a source label and theme 3 are set up so the reset has one of each to clear.
        store.insertProgram(new ProgramEntry(2, 8, "Walk"));
        store.getAudioSources().get(2).label = "Radio";
        store.saveAudioSourceLabels(BluetoothChatActivity.deviceAddress);
        DataStore.appTheme = 3;

        host.click(R.id.btn_setting);
        confirmReset();

        // The reset writes 0xF6, 0x50, 3, 0 as the first four bytes, so both the 0xF7 and the 1
        // set above are undone.
        host.runUntil(() -> streamer.writes.containsKey(StandInStreamer.SETTINGS), 5);
        assertArrayEquals(new byte[]{(byte) 0xF6, 0x50, 3, 0},
                Arrays.copyOf(streamer.writes.get(StandInStreamer.SETTINGS), 4));
        // Reloading from storage, rather than reading the cached list, shows that the programs
        // were deleted from the database.
        store.loadPrograms();
        assertEquals("[]", programs());
        // The label is changed in memory first, so an empty label after loadAudioSourcesFromDb can
        // only have come from the database.
        store.getAudioSources().get(2).label = "stale";
        store.loadAudioSourcesFromDb();
        assertEquals("", store.getAudioSources().get(2).label);
        // Both the static field and the stored preference must be back at 0.
        assertEquals(0, DataStore.appTheme);
        assertEquals(0, prefs().getInt("appTheme", -1));
    }

    @Test
    public void myProgramsAddChangeRenameDeleteAndShowOnTheCarousel() throws Exception {
        connect();
        host.click(R.id.btn_setting);
        host.clickItem(R.id.listSettings, 0);
        // Row 0 of the settings list opens MyProgramsActivity; each add opens the icon grid, and
        // the pick creates the next program number, starting at 2.
        host.click(R.id.img_addrow);
        assertTrue(host.top() instanceof ProgramIconActivity);
        host.clickItem(R.id.grid_program_icon, 3);
        host.click(R.id.img_addrow);
        host.clickItem(R.id.grid_program_icon, 0);
        // Grid position 3 gave icon 12 and position 0 gave icon 2, so grid positions are not icon
        // values.
        assertEquals("[2/12/Program 2, 3/2/Program 3]", programs());

        // Tapping a row's icon reopens the grid for that row, and position 1 turns program 2's
        // icon into 8; typing into row 1's name field then renames program 3 to Garden.
        tap(row(R.id.list_myprogram, 0).findViewById(R.id.img_program));
        host.clickItem(R.id.grid_program_icon, 1);
        ((EditText) row(R.id.list_myprogram, 1).findViewById(R.id.edt_program)).setText("Garden");
        host.click(R.id.img_addrow);
        host.clickItem(R.id.grid_program_icon, 5);
        // With programs 2, 3 and 4 present, the add button is hidden.
        assertEquals(View.INVISIBLE, host.top().findViewById(R.id.img_addrow).getVisibility());
        // Programs are read back from storage only after leaving the screen, so the assertion
        // checks what was saved.
        host.back();
        DataStore.getInstance().loadPrograms();
        assertEquals("[2/8/Program 2, 3/2/Garden, 4/16/Program 4]", programs());

        host.clickItem(R.id.listSettings, 0);
        // Deleting program 2 moves the others up one number: Garden's icon 2, the one program 3
        // got from grid position 0, becomes 0, while the chosen icon 16 moves unchanged with
        // Program 4.
        tap(row(R.id.list_myprogram, 0).findViewById(R.id.img_del_program));
        assertEquals("[2/0/Garden, 3/16/Program 4]", programs());
        host.back();
        host.back();
        assertTrue(host.top() instanceof CarrouselActivity);
        // Two programs remain, numbered 2 and 3, so the carousel shows btn_program3 and hides
        // btn_program4.
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.btn_program3).getVisibility());
        assertEquals(View.GONE, host.top().findViewById(R.id.btn_program4).getVisibility());

        // demo mode keeps programs of its own
        host.click(R.id.btn_setting);
        // Row 7's switch, tapped from the connected state, enters demo mode.
        tap(row(R.id.listSettings, 7).findViewById(R.id.switch_setting_item));
        assertEquals("[]", programs());
    }

    @Test
    public void backDirectionIsKeptInPreferencesAndTurningItOffSendsTheReset() throws Exception {
        StandInStreamer streamer = connect();
        host.click(R.id.btn_setting);
        host.clickItem(R.id.listSettings, 0);
        // The back-direction row is on the MyPrograms screen, reached from settings row 0.
        tap(host.top().findViewById(R.id.layout_backDir));
        assertTrue(host.top() instanceof BackDirSettingActivity);
        // The third radio button's label comes from AppConfig.longIntervalSeconds, the same value
        // later found under backdir_timer.
        assertEquals(AppConfig.longIntervalSeconds + " seconds", text(R.id.rad_btn3));
        host.click(R.id.toggle_backdir);
        host.click(R.id.rad_btn3);
        // The choice reaches the preferences only once the screen is left, so the checks come
        // after back.
        host.back();
        assertTrue(prefs().getBoolean("backdir_state", false));
        assertEquals(AppConfig.longIntervalSeconds, prefs().getInt("backdir_timer", 0));
        assertEquals(host.top().getString(R.string.Backdir_activation_status_shown), text(R.id.txt_backDir_status));

        tap(host.top().findViewById(R.id.layout_backDir));
        // Reopening shows the stored state, so the toggle starts checked.
        assertTrue(((ToggleButton) host.top().findViewById(R.id.toggle_backdir)).isChecked());
        // Turning it off writes a BACK_DIRECTION frame whose first byte is 22, unlike the 21 that
        // the carousel's back-direction button sends.
        host.click(R.id.toggle_backdir);
        host.runUntil(() -> streamer.writes.containsKey(StandInStreamer.BACK_DIRECTION), 5);
        assertEquals(22, streamer.writes.get(StandInStreamer.BACK_DIRECTION)[0]);
        host.back();
        // The default passed is true, so reading false proves that false was stored.
        assertFalse(prefs().getBoolean("backdir_state", true));
    }

    @Test
    public void streamingLevelsTakeTwoPagesAndReleasingASliderSendsAllLevels() throws Exception {
        // The streamer is registered and primed before connect, which reuses it, so the levels
        // screen opens on these values: every source entry 2, level index 4 at 7, and source 5
        // active with state 2.
        StandInStreamer streamer = host.connectStreamer("Streamer 3");
        Arrays.fill(streamer.sources, (byte) 2);
        streamer.levels[4] = 7;
        streamer.activeSource = 5;
        streamer.activeState = 2;
        connect();
        host.click(R.id.btn_setting);
        host.clickItem(R.id.listSettings, 1);

        ViewPager pager = host.top().findViewById(R.id.pager);
        // The adapter has two pages, and the screen opens on the second.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // Paging away and back; image_first and image_second are checked right after
        // setCurrentItem, before settle runs.
        pager.setCurrentItem(0);
        host.settle();
        pager.setCurrentItem(1);
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.image_first).getVisibility());
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.image_second).getVisibility());
        host.settle();
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.seekbar_4).getVisibility());
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.seekbar_6).getVisibility());
        ImageView tcoil = host.top().findViewById(R.id.img_5);
        assertEquals("black_icon_carousel_t_coil_small_active", drawable(tcoil.getBackground()));
        // Level index 4 shows on seekbar_5, so the 7 set above is its progress.
        SeekBar slider = host.top().findViewById(R.id.seekbar_5);
        assertEquals(7, slider.getProgress());

        // A down, a move and an up at x 5 and a quarter of the slider's height; the test then
        // waits for the LEVELS_WRITE frame, because the write arrives asynchronously.
        float y = slider.getHeight() / 4f;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, y, 0));
        }
        host.runUntil(() -> streamer.writes.containsKey(StandInStreamer.LEVELS_WRITE), 5);
        // Only the first seven bytes of the written frame are compared.
        assertArrayEquals(new byte[]{6, 3, 3, 3, 3, 75, 3},
                Arrays.copyOf(streamer.writes.get(StandInStreamer.LEVELS_WRITE), 7));
    }

    @Test
    public void typedSourceNamesShowOnTheCarouselAndSurviveARestart() throws Exception {
        connect();
        host.click(R.id.btn_setting);
        // Row 1 of the sources list is renamed, and leaving twice returns to the carousel, which
        // shows the new name as its second item.
        host.clickItem(R.id.listSettings, 2);
        ((EditText) row(R.id.listSources, 1).findViewById(R.id.edittxt_source_item)).setText("Radio");
        host.back();
        host.back();
        assertEquals(Arrays.asList("TV", "Radio", "T-coil"), carouselNames());

        // After the old host is shut down, a new AppHost with ShadowBluetoothDevice reset and a
        // new streamer goes through a full launch and connection, so the second check reads the
        // names after a fresh start.
        host.shutdown();
        host = new AppHost();
        ShadowBluetoothDevice.reset();
        host.connectStreamer("Streamer 3");
        connect();
        assertEquals(Arrays.asList("TV", "Radio", "T-coil"), carouselNames());
    }

    @Test
    public void moreThanSevenStoredSourceRowsStillLoadTheSevenSources() throws Exception {
        connect();
        // An extra row for source 3, labelled Old FM and tied to the connected streamer's address,
        // is written straight into the app's database beside the rows the app already keeps.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(host.top().getDatabasePath("connectline.db").getPath(),
                null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("INSERT INTO audiosourcedata(audiosourceid, audiosourceenable, audiosourcelabel,"
                + " audiosourcestreamerbtaddress, audiosourcebtaddress) VALUES (3, 1, 'Old FM', ?, ?)",
                new Object[] {BluetoothChatActivity.deviceAddress, "00:00:00:00:00:00"});
        db.close();

        DataStore.getInstance().loadAudioSourcesFromDb();

        // Loading still yields seven sources, and source 3 keeps an empty label, so the extra row
        // neither adds an entry nor replaces the one already stored.
        assertEquals(7, DataStore.getInstance().getAudioSources().size());
        assertEquals("", DataStore.getInstance().getAudioSources().get(3).label);
    }

    @Test
    public void streamerSettingsSwitchSendsItsBitAndRingToneScreensPickTheTone() throws Exception {
        StandInStreamer streamer = connect();
        host.click(R.id.btn_setting);
        host.clickItem(R.id.listSettings, 3);
        ExpandableListView groups = host.top().findViewById(R.id.list);
        // Expanding group 0 after group 2 leaves group 2 closed, so only one group is open at a
        // time, and the row positions below are counted with group 0 open.
        groups.expandGroup(2);
        groups.expandGroup(0);
        host.settle();
        assertFalse(groups.isGroupExpanded(2));

        // Row 1 is the auto-answer switch and starts on; turning it off sends settings beginning
        // 0xF5, 0x50, 3, 0 and clears phoneOption1.
        ToggleButton autoAnswer = row(R.id.list, 1).findViewById(R.id.switch_row);
        assertTrue(autoAnswer.isChecked());
        tap(autoAnswer);
        host.runUntil(() -> !DataStore.getInstance().getSettings().phoneOption1, 5);
        assertArrayEquals(new byte[]{(byte) 0xF5, 0x50, 3, 0},
                Arrays.copyOf(streamer.writes.get(StandInStreamer.SETTINGS), 4));

        // Positions 6 and 7 open the cell and landline ring-tone screens; each pick changes one
        // bit of the streamer's settings byte 1 (0x40 for cell, 0x80 for landline), and the waits
        // poll the streamer's copy until it changes.
        host.clickItem(R.id.list, 6);
        assertTrue(host.top() instanceof RingToneCell);
        host.click(R.id.cell_rad_btn1);
        host.runUntil(() -> (streamer.settings[1] & 0x40) == 0, 5);
        host.back();
        host.clickItem(R.id.list, 7);
        assertTrue(host.top() instanceof RingToneLandline);
        host.click(R.id.land_rad_btn2);
        host.runUntil(() -> (streamer.settings[1] & 0x80) != 0, 5);
        AppSettings settings = DataStore.getInstance().getSettings();
        assertFalse(settings.alternateCellRingTone);
        assertTrue(settings.alternateLandlineRingTone);
    }

    @Test
    public void appThemeIsKeptAndTheSettingsAndCarouselShowItsIcons() {
        // Runs in demo mode, with no streamer connected.
        demo();
        host.click(R.id.btn_setting);
        host.clickItem(R.id.listSettings, 4);
        // White plus the contrast switch gives theme 3, which is stored under appTheme when the
        // screen is left.
        host.click(R.id.img_btnwhite);
        tap(host.top().findViewById(R.id.switch_appthemeSett));
        host.back();
        assertEquals(3, prefs().getInt("appTheme", -1));
        // The settings list and the carousel both pick their icons by theme, so both show white_hc
        // resources afterwards.
        ImageView programsIcon = row(R.id.listSettings, 0).findViewById(R.id.img_setting_item);
        assertEquals("white_hc_icon_program_standardprogram", drawable(programsIcon.getBackground()));

        host.back();
        CarouselView carousel = host.top().findViewById(R.id.fancyCoverFlow);
        ViewGroup tv = (ViewGroup) carousel.getAdapter().getView(0, null, carousel);
        assertEquals("white_hc_icon_carousel_tv", drawable(((ImageView) tv.getChildAt(0)).getDrawable()));
    }

    @Test
    public void aboutShowsCountsAndTheStreamerAndDemoModeHidesTheStreamer() throws Exception {
        StandInStreamer streamer = connect();
        // One program is inserted and the list reloaded, and About (position 5) then shows 2
        // programs and the 3 sources the streamer reports, along with its firmware.
        DataStore.getInstance().insertProgram(new ProgramEntry(2, 8, "Walk"));
        DataStore.getInstance().loadPrograms();
        host.click(R.id.btn_setting);
        host.clickItem(R.id.listSettings, 5);
        assertEquals("2", text(R.id.txt_no_programs));
        assertEquals("3", text(R.id.txt_no_connected_sources));
        assertEquals(streamer.firmware, text(R.id.txt_streamer_version));
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.txt_streamer).getVisibility());
        assertEquals(host.top().getPackageManager().getPackageInfo(host.top().getPackageName(), 0).versionName,
                text(R.id.txt_appVersion));
        host.back();

        // After switching to demo mode, About shows 1 program and hides the streamer name,
        // firmware and battery lines.
        tap(row(R.id.listSettings, 7).findViewById(R.id.switch_setting_item));
        host.clickItem(R.id.listSettings, 5);
        assertEquals("1", text(R.id.txt_no_programs));
        assertEquals(View.GONE, host.top().findViewById(R.id.txt_streamer).getVisibility());
        assertEquals(View.GONE, host.top().findViewById(R.id.txt_streamer_firmware).getVisibility());
        assertEquals(View.GONE, host.top().findViewById(R.id.txt_streamer_batt_level).getVisibility());
    }

    @Test
    public void deletingAProgramMovesTheLaterOnesUpWithTheirDefaultIcons() {
        demo();
        DataStore store = DataStore.getInstance();
        // Programs 2 to 4 with icons 0, 2 and 4.
        store.insertProgram(new ProgramEntry(2, 0, "Program 2"));
        store.insertProgram(new ProgramEntry(3, 2, "Program 3"));
        store.insertProgram(new ProgramEntry(4, 4, "Program 4"));
        store.loadPrograms();
        host.click(R.id.btn_setting);
        host.clickItem(R.id.listSettings, 0);
        // The last row's name field is taken before the delete, so it can still be typed into once
        // its row is gone.
        EditText lastRow = row(R.id.list_myprogram, 2).findViewById(R.id.edt_program);

        // Deleting program 3 moves Program 4 to number 3 with icon 2, the icon program 3 had; the
        // expected list shows the later text Late stored under no program.
        tap(row(R.id.list_myprogram, 1).findViewById(R.id.img_del_program));
        // the row that was last is gone, but its name field is still watched
        lastRow.setText("Late");

        store.loadPrograms();
        assertEquals("[2/0/Program 2, 3/2/Program 4]", programs());
        // Two programs remain, so the add button shows again.
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.img_addrow).getVisibility());
    }

    @Test
    public void theDefaultSettingsBitIsSetOnlyWhileASettingDiffersFromTheDefaults() {
        demo();
        // the settings a fresh start holds, with no defaults stored from a streamer
        System.arraycopy(new byte[]{(byte) 0xF6, 0x50, 3, 0}, 0, FrameCodec.dispenserSettings, 0, 4);
        host.click(R.id.btn_setting);
        host.clickItem(R.id.listSettings, 3);
        ((ExpandableListView) host.top().findViewById(R.id.list)).expandGroup(1);
        host.settle();
        // defaults is read after the screen opens, so it holds whatever the screen left in byte 0.
        byte defaults = FrameCodec.dispenserSettings[0];

        // Row 2 is counted with group 1 open. One tap clears 0x10 and sets bit 0, so starting from
        // 0xF6 the byte is expected to become 0xF6 & ~0x10 | 1 = 0xE7; a second tap must restore
        // the byte exactly.
        tap(row(R.id.list, 2).findViewById(R.id.switch_row));
        assertEquals((byte) (defaults & ~0x10 | 1), FrameCodec.dispenserSettings[0]);
        tap(row(R.id.list, 2).findViewById(R.id.switch_row));
        assertEquals(defaults, FrameCodec.dispenserSettings[0]);
    }

    @Test
    public void colourAndContrastEachChangeOnlyTheirOwnThemeBit() {
        demo();
        // The theme acts as two bits here, 1 for white and 2 for contrast, so 2 means black with
        // contrast, which is why the switch starts checked.
        DataStore.appTheme = 2;
        host.click(R.id.btn_setting);
        host.clickItem(R.id.listSettings, 4);
        ToggleButton contrast = host.top().findViewById(R.id.switch_appthemeSett);
        assertTrue(contrast.isChecked());

        // White adds 1 (giving 3), turning contrast off removes 2 (giving 1), and black removes 1
        // (giving 0); each step leaves the other bit alone.
        host.click(R.id.img_btnwhite);
        assertEquals(3, DataStore.appTheme);
        tap(host.top().findViewById(R.id.switch_appthemeSett));
        assertEquals(1, DataStore.appTheme);
        host.click(R.id.img_btnblack);
        assertEquals(0, DataStore.appTheme);
    }
}
