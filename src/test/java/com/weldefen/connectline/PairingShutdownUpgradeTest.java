package com.weldefen.connectline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.weldefen.connectline.activity.BluetoothChatActivity;
import com.weldefen.connectline.activity.GuideScreenActivity;
import com.weldefen.connectline.b.AudioSource;
import com.weldefen.connectline.b.DataStore;
import com.weldefen.connectline.b.DeviceNameUtil;
import com.weldefen.connectline.b.ProgramEntry;
import com.weldefen.connectline.carousel.CarrouselActivity;
import com.weldefen.connectline.protocol.FrameCodec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The pairing guide, shutdown by back from the carousel, and the upgrade of a version 3 database. */
@RunWith(RobolectricTestRunner.class)
public class PairingShutdownUpgradeTest {
    private AppHost host = new AppHost();

    @After
    public void shutdown() {
        host.shutdown();
        // what an upgrade left for a streamer that did not connect
        BluetoothChatActivity.pendingPrograms = null;
        BluetoothChatActivity.connectionPending = false;
        BluetoothChatActivity.pendingSources = null;
        BluetoothChatActivity.sendZeroMessage = false;
    }

    private static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /** A device in range of this class, as discovery reports it. */
    private BluetoothDevice found(String address, String name, int deviceClass) {
        BluetoothDevice device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        BluetoothClass type = new BluetoothClass(deviceClass);
        shadowOf(device).setBluetoothClass(type);
        send(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_CLASS, type));
        return device;
    }

    private BluetoothDevice found(String address, String name) {
        return found(address, name, BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET);
    }

    private void send(Intent broadcast) {
        RuntimeEnvironment.getApplication().sendBroadcast(broadcast);
        host.settle();
    }

    private void bondState(BluetoothDevice device, int previous, int state) {
        shadowOf(device).setBondState(state);
        send(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
    }

    private ListView streamerList() {
        return host.top().findViewById(R.id.list_found_gateways);
    }

    /** The supported/not supported text of row position of the streamer list. */
    private String rowState(int position) {
        View row = streamerList().getAdapter().getView(position, null, streamerList());
        return ((TextView) row.findViewById(R.id.txt_gateway_supported_item)).getText().toString();
    }

    /** Lifts a finger from row position of the streamer list, which is how its rows take a pick. */
    private void pick(int position) {
        View row = streamerList().getAdapter().getView(position, null, streamerList());
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        host.settle();
    }

    private int background(int id) {
        return shadowOf(host.top().findViewById(id).getBackground()).getCreatedFromResId();
    }

    /** From the no-connection screen's "connect" to the guide's pairing page. */
    private void openPairingPage() {
        host.launch();
        host.click(R.id.btn_big);
        GuideScreenActivity guide = host.top(GuideScreenActivity.class);
        assertNotNull(host.screens.toString(), guide);
        ViewPager pager = guide.findViewById(R.id.pager_guidescreen);
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        host.settle();
    }

    @Test
    public void pairingGuideListsFoundStreamersAndBondsAndConnectsTheSupportedOne() {
        openPairingPage();
        assertEquals(R.drawable.button_page_grey, background(R.id.dot_image_first));
        assertEquals(R.drawable.black_button_page, background(R.id.dot_image_second));
        assertTrue(adapter().isDiscovering());

        found("00:19:8E:00:00:01", "Streamer 1");
        AlertDialog unsupported = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(unsupported.isShowing());
        unsupported.dismiss();
        BluetoothDevice streamer = found("00:19:8E:00:00:03", "Streamer 3");
        found("00:19:8E:00:00:04", "Headset 4");
        found("00:11:22:00:00:05", "Streamer 5");
        found("00:19:8E:00:00:06", "Streamer 6", BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE);
        assertEquals(2, streamerList().getAdapter().getCount());
        assertEquals(host.top().getString(R.string.BluetoothPairing_notSupported), rowState(0));
        assertEquals(host.top().getString(R.string.BluetoothPairing_connect), rowState(1));

        pick(0);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != unsupported);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        shadowOf(streamer).setCreatedBond(true);
        pick(1);
        assertEquals(BluetoothDevice.BOND_BONDED, streamer.getBondState());
        assertFalse(adapter().isDiscovering());
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.progressBarConnecting).getVisibility());
        bondState(streamer, BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDING);
        assertEquals(host.top().getString(R.string.BluetoothPairing_connecting), rowState(1));

        shadowOf(adapter()).setBondedDevices(Collections.singleton(streamer));
        shadowOf(adapter()).setProfileProxy(BluetoothProfile.A2DP, Shadow.newInstanceOf(BluetoothA2dp.class));
        bondState(streamer, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED);

        // connect(device) went to the A2DP proxy (which has no service here), then the proxy closed
        assertFalse(ShadowLog.getLogsForTag("BluetoothA2dp").isEmpty());
        assertFalse(shadowOf(adapter()).hasActiveProfileProxy(BluetoothProfile.A2DP));
        assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream()
                .anyMatch(l -> l.msg.contains("PairingGatewayConnectedAsA2DP")));
    }

    @Test
    public void supportedStreamerThatNeverBondsFallsBackToTheBluetoothSettings() {
        openPairingPage();
        found("00:19:8E:00:00:03", "Streamer 3");
        pick(0);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));

        GuideScreenActivity guide = host.top(GuideScreenActivity.class);
        assertTrue(guide.isFinishing());
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(guide).getNextStartedActivity().getAction());
    }

    @Test
    public void pairingPageWithBluetoothOffShowsTheEnableButtonThatStartsDiscovery() {
        shadowOf(adapter()).setEnabled(false);
        openPairingPage();
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.layout_bt_enable).getVisibility());

        host.click(R.id.btn_bt_enable);
        assertTrue(adapter().isEnabled());
        send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertTrue(adapter().isDiscovering());
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.layout_bt_discover).getVisibility());
    }

    @Test
    public void streamerIsSupportedByItsPlatformNameOrANameEndingInAtLeastF() {
        assertEquals(2.0, AppConfig.minimumVersion, 0);
        assertEquals(1, DeviceNameUtil.getDeviceKind("Streamer 2"));
        assertEquals(1, DeviceNameUtil.getDeviceKind("connectline"));
        assertEquals(0, DeviceNameUtil.getDeviceKind("Streamer 1.9"));
        assertEquals(0, DeviceNameUtil.getDeviceKind("Streamer 3x"));
        assertEquals(0, DeviceNameUtil.getDeviceKind("ConnectLine Streamer"));
    }

    @Test
    public void backFromTheCarouselShutsDownAndClearsAPendingTakeControl() {
        host.launch();
        host.click(R.id.btn_small);
        assertNotNull(host.top(CarrouselActivity.class));
        FrameCodec.isWriteApptoken = true;

        host.back();

        assertTrue(host.screens.toString(), host.screens.contains("ShutdownActivity"));
        assertNull(host.screens.toString(), host.top());
        assertFalse(FrameCodec.isWriteApptoken);
    }

    /**
     * Writes connectline.db as version 3 of the app left it: programs as {id, icon, label}, demo
     * programs likewise, and sources as {id, label} under "demo" and "connected".
     */
    private void versionThreeDatabase(int[][] programs, int[][] demoPrograms, String... sourceLabels) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("connectline.db"), null);
        for (String table : new String[] {"myprogramdata", "myprogramdemodata", "audiosourcedata"}) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        for (String table : new String[] {"myprogramdata", "myprogramdemodata"}) {
            db.execSQL("CREATE TABLE " + table + "(_id integer primary key autoincrement, myprogramid INTEGER,"
                    + " myprogramiconnoraml INTEGER, myprogramiconfocused INTEGER, myprogramlabel TEXT)");
            for (int[] p : table.equals("myprogramdata") ? programs : demoPrograms) {
                db.execSQL("INSERT INTO " + table + "(myprogramid, myprogramiconnoraml, myprogramiconfocused,"
                        + " myprogramlabel) VALUES (?, ?, ?, ?)", new Object[] {p[0], p[1], p[1] + 1, "P" + p[0]});
            }
        }
        db.execSQL("CREATE TABLE audiosourcedata(_id integer primary key autoincrement, audiosourceid INTEGER,"
                + " audiosourceenable INTEGER, audiosourcelabel TEXT, audiosourcestreamerbtaddress TEXT,"
                + " audiosourcebtaddress TEXT)");
        for (String streamer : new String[] {"demo", "connected"}) {
            for (int id = 0; id < 7; id++) {
                db.execSQL("INSERT INTO audiosourcedata(audiosourceid, audiosourceenable, audiosourcelabel,"
                        + " audiosourcestreamerbtaddress, audiosourcebtaddress) VALUES (?, 1, ?, ?, ?)",
                        new Object[] {id, id >= sourceLabels.length ? "" : sourceLabels[id] == null ? null
                                : streamer + sourceLabels[id], streamer,
                                "00:00:00:00:00:0" + id});
            }
        }
        db.setVersion(3);
        db.close();
        host = new AppHost();
    }

    private static List<String> programs() {
        List<String> shown = new ArrayList<>();
        for (ProgramEntry p : DataStore.getInstance().getPrograms()) shown.add(p.programId + ":" + p.iconNormal + ":" + p.label);
        return shown;
    }

    @Test
    public void versionThreeProgramsAndSourceNamesGoToTheFirstStreamerThatConnects() throws Exception {
        versionThreeDatabase(new int[][] {{1, 8}, {2, 4}}, new int[][] {{1, 10}}, "Kitchen TV", "Mic");
        host.connectStreamer("Streamer 3");
        host.launch();
        host.runUntil(() -> host.top() instanceof CarrouselActivity, 30);
        host.runUntil(() -> !BluetoothChatActivity.sendZeroMessage, 10);

        assertEquals("[1:68:P1, 2:4:P2]", programs().toString());
        DataStore.getInstance().loadPrograms();
        assertEquals("[1:68:P1, 2:4:P2]", programs().toString());
        List<AudioSource> sources = DataStore.getInstance().getAudioSources();
        assertEquals("connectedKitchen TV", sources.get(0).label);
        assertEquals("connectedMic", sources.get(1).label);
        assertEquals("", sources.get(2).label);
        assertTrue(BluetoothChatActivity.pendingSources.isEmpty());
        assertFalse(BluetoothChatActivity.connectionPending);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
                .getDatabasePath("connectline.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor stored = db.rawQuery("SELECT audiosourcelabel FROM audiosourcedata"
                + " WHERE audiosourcestreamerbtaddress = ? AND audiosourceid = 0", new String[] {AppHost.STREAMER_ADDRESS})) {
            assertTrue(stored.moveToFirst());
            assertEquals("connectedKitchen TV", stored.getString(0));
        }
        db.close();
    }

    @Test
    public void aVersionThreeSourceWithNoLabelDoesNotStopTheUpgrade() {
        versionThreeDatabase(new int[][] {{1, 8}}, new int[0][], null, "Mic");

        assertEquals("connectedMic", BluetoothChatActivity.pendingSources.get(1).label);
        assertTrue(BluetoothChatActivity.sendZeroMessage);
        assertTrue(BluetoothChatActivity.connectionPending);
    }

    @Test
    public void upgradeRenumbersTheDemoProgramIconsOnce() {
        versionThreeDatabase(new int[0][], new int[][] {{1, 4}, {2, 8}, {3, 42}, {4, 68}, {5, 74}, {6, 7}}, "TV");
        DataStore.getInstance().setDemoMode(true);
        DataStore.getInstance().loadPrograms();
        DataStore.getInstance().loadAudioSourcesFromDb();

        assertEquals("[1:4:P1, 2:68:P2, 3:8:P3, 4:18:P4, 5:10:P5, 6:7:P6]", programs().toString());
        assertEquals("demoTV", DataStore.getInstance().getAudioSources().get(0).label);
    }
}
