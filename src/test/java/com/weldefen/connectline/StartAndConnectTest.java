/*
 * Covers start-up through AppHost. With no streamer the app ends on NoConnectionActivity, and
 * btn_small enters demo mode; with a StandInStreamer it authenticates and reaches the carousel,
 * while a streamer with another domain, or one that fails the challenge, ends on the no-connection
 * screen. Further tests cover FrameCodec's encode and decode round trip, a disconnect broadcast,
 * start-up without Bluetooth support, and DataStore's MD5 hash. The @After method shuts the host
 * down after each test.
 */
package com.weldefen.connectline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.TextView;

import com.weldefen.connectline.activity.AboutActivity;
import com.weldefen.connectline.activity.BluetoothChatActivity;
import com.weldefen.connectline.activity.NoConnectionActivity;
import com.weldefen.connectline.b.DataStore;
import com.weldefen.connectline.carousel.CarouselView;
import com.weldefen.connectline.carousel.CarrouselActivity;
import com.weldefen.connectline.protocol.DeviceInfo;
import com.weldefen.connectline.protocol.FrameCodec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import streamer.StandInStreamer;

/** Start, the no-connection screen with demo mode, and the connection to a streamer. */
@RunWith(RobolectricTestRunner.class)
public class StartAndConnectTest {
    private final AppHost host = new AppHost();

    @After
    public void shutdown() {
        host.shutdown();
    }

    private int carouselItems() {
        return ((CarouselView) host.top().findViewById(R.id.fancyCoverFlow)).getAdapter().getCount();
    }

    @Test
    public void noStreamerEndsOnNoConnectionScreenAndDemoModeOpensCarousel() {
        host.launch();
        assertTrue(host.screens.toString(), host.top() instanceof NoConnectionActivity);

        host.click(R.id.btn_small);

        assertTrue(host.top() instanceof CarrouselActivity);
        assertTrue(DataStore.getInstance().isDemoMode());
        // Demo mode shows seven carousel items, against three for the connected streamer in the
        // next test.
        assertEquals(7, carouselItems());
    }

    @Test
    public void connectsToStreamerAndShowsItsState() throws Exception {
        StandInStreamer streamer = host.connectStreamer("Streamer 3");
        streamer.firmware = "4.2.7";
        streamer.batteryLevel = 55;
        host.launch();
        host.runUntil(() -> host.top() instanceof CarrouselActivity, 30);
        assertTrue(streamer.authenticated);
        assertEquals(3, carouselItems());

        // Waits for the status reads so the About screen has firmware and battery level to show.
        host.runUntil(host::statusRead, 30);
        host.click(R.id.btn_setting);
        host.clickItem(R.id.listSettings, 5);
        assertTrue(host.top() instanceof AboutActivity);
        assertEquals("Streamer 3", text(R.id.txt_streamer_name).trim());
        assertEquals("4.2.7", text(R.id.txt_streamer_version));
        assertEquals("55%", text(R.id.txt_batt_percentage));
    }

    private String text(int id) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    @Test
    public void streamerOfAnotherVariantEndsOnNoConnectionScreen() throws Exception {
        // Changing the domain, or clearing genuine in the next test, before launch is enough to
        // get the streamer refused.
        host.connectStreamer("Streamer 3").domain = "Other";
        host.launch();
        host.runUntil(() -> host.top() instanceof NoConnectionActivity, 30);
    }

    @Test
    public void streamerThatFailsTheChallengeEndsOnNoConnectionScreen() throws Exception {
        host.connectStreamer("Streamer 3").genuine = false;
        host.launch();
        host.runUntil(() -> host.top() instanceof NoConnectionActivity, 30);
    }

    @Test
    public void framingBytesInsideAFrameSurviveEncodeAndDecode() {
        byte[] frame = {(byte) 0xBE, (byte) 0xEF, 8, 0, 0x7D, 0x7E, 0x7F, 2, 1, 0, 35, 0x7F, 0x7D};
        // The frame holds 0x7D, 0x7E and 0x7F, and the test name treats them as framing bytes;
        // they must come back unchanged from encodeFrame and decodeFrame.
        ByteBuffer wire = FrameCodec.encodeFrame(frame, frame.length);
        byte[] read = new byte[200];
        // The encoded bytes are copied into a larger array, and decodeFrame is told how many of
        // them are real through wire.limit().
        wire.get(read, 0, wire.limit());

        FdxStatus status = FrameCodec.decodeFrame(ByteBuffer.wrap(read).order(ByteOrder.LITTLE_ENDIAN), wire.limit());

        assertEquals(FdxStatus.FDX_SUCCESS, status);
        byte[] decoded = new byte[frame.length];
        // decodeFrame leaves its result in the shared static fdxDecodeBuffer, and flip makes what
        // was written readable from the start.
        FrameCodec.fdxDecodeBuffer.flip();
        FrameCodec.fdxDecodeBuffer.get(decoded);
        assertArrayEquals(frame, decoded);

        // a read with no frame start in it
        byte[] noise = new byte[200];
        Arrays.fill(noise, 0, 8, (byte) 0x11);
        assertEquals(FdxStatus.FDX_ERROR, FrameCodec.decodeFrame(ByteBuffer.wrap(noise).order(ByteOrder.LITTLE_ENDIAN), 8));
    }

    @Test
    public void streamerLeavingAsAHeadsetStopsTheConnectionWithoutListeningAgain() throws Exception {
        StandInStreamer streamer = host.connectStreamer("Streamer 3");
        host.launch();
        host.runUntil(host::statusRead, 30);
        DeviceInfo manager = BluetoothChatActivity.getConnectionManager();

        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(AppHost.STREAMER_ADDRESS);
        // The disconnect broadcast names the streamer's own address, the one AppHost registered.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED));
        host.settle();
        // the streamer's next frame finds the link closed, and the app's read ends with it
        streamer.setBattery(50, 0);
        // Once the state leaves 0, the sleep gives the read thread time to end and settle runs
        // what it posted; the manager must finish in state 4 with the no-connection screen on top.
        host.runUntil(() -> manager.getState() != 0, 10);
        Thread.sleep(300);
        host.settle();

        assertEquals(4, manager.getState());
        assertTrue(host.top() instanceof NoConnectionActivity);
    }

    @Test
    public void withoutABluetoothAdapterTheSplashClosesWithoutACrash() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        host.launch();
        // With Bluetooth unsupported the splash finishes and no activity is left, so top() returns
        // null.
        assertNull(host.screens.toString(), host.top());
    }

    @Test
    public void theSerialIsHashedToTheWholeMd5() {
        DataStore.getInstance().setHashInput("abc");
        // The expected value is the full 32-digit hex MD5 of abc.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", DataStore.getInstance().md5Hash());
    }
}
