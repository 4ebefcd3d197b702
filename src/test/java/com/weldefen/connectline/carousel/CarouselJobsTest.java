/*
 * Connects the app to a StandInStreamer through AppHost and checks the work that the streamer
 * drives on the carousel. This covers streaming a source, the phone item, the volume, mute,
 * program and back-direction buttons, incoming calls, control passing between apps, battery
 * notices and audio-state indications. connect keeps the streamer in a field, so a test can prime
 * it, push indications and read what the app wrote last under each key of streamer.writes. Tests
 * that need the streamer primed before launch register it themselves. host.runUntil polls for
 * changes that arrive asynchronously, and private members are reached through reflection where a
 * test needs them.
 */
package com.weldefen.connectline.carousel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.weldefen.connectline.AppHost;
import com.weldefen.connectline.R;
import com.weldefen.connectline.activity.BluetoothChatActivity;
import com.weldefen.connectline.activity.IncomingCallActivity;
import com.weldefen.connectline.activity.TakeControl;
import com.weldefen.connectline.b.AppSettings;
import com.weldefen.connectline.b.AudioSource;
import com.weldefen.connectline.b.DataStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import streamer.StandInStreamer;

/** The jobs the streamer drives: carousel streaming and buttons, incoming call, control, battery. */
@RunWith(RobolectricTestRunner.class)
public class CarouselJobsTest {
    private final AppHost host = new AppHost();
    /**
     * Set by connect, or by tests that prime the streamer before launch.
     */
    private StandInStreamer streamer;

    @After
    public void shutdown() {
        host.shutdown();
    }

    private CarrouselActivity connect() throws Exception {
        streamer = host.connectStreamer("Streamer 3");
        host.launch();
        // Waits for both the carousel and the status reads, so the item list and source states are
        // in place.
        host.runUntil(() -> host.top() instanceof CarrouselActivity && host.statusRead(), 30);
        return (CarrouselActivity) host.top();
    }

    /** Taps the carousel item of this source, focusing it first as a user does. */
    private void tapSource(CarrouselActivity carousel, int sourceId) {
        for (int i = 0; i < carousel.items.size(); i++) {
            if (carousel.items.get(i).sourceId == sourceId) {
                // Selecting the item first and then clicking the selected view matches a user who
                // brings an item to the centre before tapping it.
                carousel.carousel.setSelection(i);
                host.settle();
                carousel.carousel.performItemClick(carousel.carousel.getSelectedView(), i, i);
                host.settle();
                return;
            }
        }
        // Thrown when the carousel has no item for the source, for instance a phone source while
        // no phone is connected.
        throw new AssertionError("no item for source " + sourceId);
    }

    private CarouselItem item(CarrouselActivity carousel, int sourceId) {
        for (CarouselItem item : carousel.items) {
            if (item.sourceId == sourceId) return item;
        }
        // Returning null lets runUntil keep waiting for an item that has not appeared yet.
        return null;
    }

    @Test
    public void tappingASourceStreamsItAndTappingAgainStops() throws Exception {
        CarrouselActivity carousel = connect();
        AudioSource tv = DataStore.getInstance().getAudioSources().get(0);

        tapSource(carousel, 0);
        // Tapping an idle source writes 1 to INPUT_SELECT, and once the state comes back the item
        // shows the source's active icon; imageResId is a string, so the icon id is turned into
        // one before comparing.
        assertEquals(1, streamer.writes.get(StandInStreamer.INPUT_SELECT)[0]);
        host.runUntil(() -> ("" + tv.iconActive).equals(item(carousel, 0).imageResId), 10);
        assertEquals("TV", ((TextView) carousel.findViewById(R.id.txt_SourceName)).getText().toString());

        // A second tap writes 0, restores the normal icon and leaves no source active.
        tapSource(carousel, 0);
        assertEquals(0, streamer.writes.get(StandInStreamer.INPUT_SELECT)[0]);
        host.runUntil(() -> ("" + tv.iconNormal).equals(item(carousel, 0).imageResId), 10);
        assertEquals(null, DataStore.getInstance().findActiveSource());
    }

    @Test
    public void phoneItemSelectsTheCallProgramAndOpensTheCallScreen() throws Exception {
        streamer = host.connectStreamer("Streamer 3");
        // phones[0] and phones[6] prime the first phone slot, so the phone source, id 6, shows on
        // the carousel.
        streamer.phones[0] = 1;
        streamer.phones[6] = 0x42;
        host.launch();
        host.runUntil(() -> host.top() instanceof CarrouselActivity
                && item((CarrouselActivity) host.top(), 6) != null, 30);

        tapSource((CarrouselActivity) host.top(), 6);

        // The tap writes 6 to PROGRAM and opens IncomingCallActivity.
        assertEquals(6, streamer.writes.get(StandInStreamer.PROGRAM)[0]);
        assertTrue(host.top() instanceof IncomingCallActivity);
    }

    @Test
    public void aConnectedPhoneInEitherSlotGivesThePhoneSourceItsAddress() throws Exception {
        streamer = host.connectStreamer("Streamer 3");
        // phones[0] = 2 also counts as connected, and phones[6] becomes the last octet of source
        // 6's address.
        streamer.phones[0] = 2;
        streamer.phones[6] = 0x42;
        host.launch();
        host.runUntil(() -> host.top() instanceof CarrouselActivity && host.statusRead(), 30);
        assertEquals("00:00:00:00:00:42", DataStore.getInstance().getAudioSources().get(6).btAddress);

        // An indication with only the second slot (bytes 7 to 13) filled moves the address to the
        // one ending 43.
        byte[] phones = new byte[14];
        phones[7] = 2;
        phones[13] = 0x43;
        streamer.indicate(StandInStreamer.PHONES, phones);
        host.runUntil(() -> "00:00:00:00:00:43".equals(DataStore.getInstance().getAudioSources().get(6).btAddress), 5);
    }

    @Test
    public void buttonsSendVolumeMuteProgramAndBackDirection() throws Exception {
        // The back-direction preferences are committed before launch, so the carousel shows its
        // back-direction button with a timer of 30.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", 0).edit()
                .putBoolean("backdir_state", true).putInt("backdir_timer", 30).commit();
        CarrouselActivity carousel = connect();
        // Maximum sizes above zero show that the layout sized the mute and back-direction buttons.
        assertTrue(((Button) carousel.findViewById(R.id.btn_mute_hi)).getMaxWidth() > 0);
        assertTrue(((Button) carousel.findViewById(R.id.btn_backdir)).getMaxHeight() > 0);

        // Each button writes its own first byte to VOLUME: 0 for up, 1 for down and 5 for mute.
        host.click(R.id.btn_volup);
        assertArrayEquals(new byte[]{0}, Arrays.copyOf(streamer.writes.get(StandInStreamer.VOLUME), 1));
        host.click(R.id.btn_voldown);
        assertArrayEquals(new byte[]{1}, Arrays.copyOf(streamer.writes.get(StandInStreamer.VOLUME), 1));
        host.click(R.id.btn_mute_hi);
        assertArrayEquals(new byte[]{5}, Arrays.copyOf(streamer.writes.get(StandInStreamer.VOLUME), 1));

        // With source 1 streaming, the program button writes 4 and then 1 to VOLUME, and the
        // streamer's activeSource reads 0 afterwards.
        streamer.activeSource = 1;
        host.click(R.id.btn_program1);
        host.runUntil(() -> streamer.writes.get(StandInStreamer.VOLUME)[0] == 4, 5);
        assertEquals(1, streamer.writes.get(StandInStreamer.VOLUME)[1]);
        assertEquals(0, streamer.activeSource);

        assertEquals(View.VISIBLE, carousel.findViewById(R.id.btn_backdir).getVisibility());
        streamer.activeSource = 1;
        // The back-direction button sends 21 followed by the stored timer, 30, and also ends the
        // streaming source.
        host.click(R.id.btn_backdir);
        host.runUntil(() -> streamer.writes.containsKey(StandInStreamer.BACK_DIRECTION), 5);
        assertArrayEquals(new byte[]{21, 30}, Arrays.copyOf(streamer.writes.get(StandInStreamer.BACK_DIRECTION), 2));
        assertEquals(0, streamer.activeSource);
    }

    @Test
    public void incomingCallIsAnsweredThenEnded() throws Exception {
        connect();
        // Phone state 1 arrives as an indication, and the call screen opens with answer and
        // decline shown.
        streamer.setPhoneState(1);
        host.runUntil(() -> host.top() instanceof IncomingCallActivity, 10);
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.btn_answer).getVisibility());
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.btn_decline).getVisibility());

        // Answer writes 0 to PROGRAM and swaps the answer button for end; end then writes 2 and
        // returns to the carousel.
        host.click(R.id.btn_answer);
        assertEquals(0, streamer.writes.get(StandInStreamer.PROGRAM)[0]);
        assertEquals(View.GONE, host.top().findViewById(R.id.btn_answer).getVisibility());
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.btn_end).getVisibility());

        host.click(R.id.btn_end);
        assertEquals(2, streamer.writes.get(StandInStreamer.PROGRAM)[0]);
        assertTrue(host.top() instanceof CarrouselActivity);
    }

    @Test
    public void incomingCallIsDeclined() throws Exception {
        connect();
        streamer.setPhoneState(1);
        host.runUntil(() -> host.top() instanceof IncomingCallActivity, 10);

        // Decline writes 1 to PROGRAM.
        host.click(R.id.btn_decline);

        assertEquals(1, streamer.writes.get(StandInStreamer.PROGRAM)[0]);
        assertTrue(host.top() instanceof CarrouselActivity);
    }

    @Test
    public void anotherAppInControlIsTakenBack() throws Exception {
        streamer = host.connectStreamer("Streamer 3");
        // The streamer is primed as held by another address before launch, so the app stops on
        // TakeControl; btn_big puts the phone's address into control, and the app goes on outside
        // demo mode.
        System.arraycopy(StandInStreamer.mac("11:22:33:44:55:66"), 0, streamer.control, 0, 6);
        host.launch();
        host.runUntil(() -> host.top() instanceof TakeControl, 30);

        host.click(R.id.btn_big);

        host.runUntil(() -> host.top() instanceof CarrouselActivity, 30);
        assertArrayEquals(StandInStreamer.mac(AppHost.PHONE_ADDRESS), streamer.control);
        assertTrue(!DataStore.getInstance().isDemoMode());
    }

    @Test
    public void anotherAppTakingControlLetsTheUserGoOnInDemoMode() throws Exception {
        connect();
        // Control taken after connecting also brings up TakeControl, and btn_small keeps the app
        // running in demo mode.
        streamer.takeControl("11:22:33:44:55:66");
        host.runUntil(() -> host.top() instanceof TakeControl, 10);

        host.click(R.id.btn_small);

        assertTrue(host.top() instanceof CarrouselActivity);
        assertTrue(DataStore.getInstance().isDemoMode());
    }

    @Test
    public void batteryStatusShowsNotificationsAndTheDialog() throws Exception {
        connect();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Level 10 with status 1 raises the dialog and one notification, statuses 4 and 5 change
        // the notification text to charging and fully charged, and status 0 removes it.
        streamer.setBattery(10, 1);
        host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10);
        assertEquals(1, shadowOf(notifications).size());

        streamer.setBattery(50, 4);
        host.runUntil(() -> text(notifications).equals(host.top().getString(R.string.BatteryAlert_charging)), 10);
        streamer.setBattery(100, 5);
        host.runUntil(() -> text(notifications).equals(host.top().getString(R.string.BatteryAlert_fullyCharged)), 10);

        streamer.setBattery(100, 0);
        host.runUntil(() -> shadowOf(notifications).size() == 0, 10);
    }

    @Test
    public void batteryAndCallNoticesForASplashScreenThatIsGoneAreDropped() throws Exception {
        host.launch();
        // The handler is built through reflection and its activityRef is cleared, as if the splash
        // activity had been collected; messages 8 and 9 then run during settle, and the test
        // passes if neither throws.
        Constructor<?> make = Class.forName("com.weldefen.connectline.activity.BluetoothMessageHandler")
                .getDeclaredConstructor(BluetoothChatActivity.class);
        make.setAccessible(true);
        Handler handler = (Handler) make.newInstance(BluetoothChatActivity.instance);
        Field activity = handler.getClass().getDeclaredField("activityRef");
        activity.setAccessible(true);
        ((WeakReference<?>) activity.get(handler)).clear();

        handler.sendEmptyMessage(8);
        handler.sendEmptyMessage(9);
        host.settle();
    }

    private static String text(NotificationManager notifications) {
        // Gives an empty string while there is no notification, so runUntil can compare before one
        // appears; otherwise gives the first notification's content text.
        if (shadowOf(notifications).size() == 0) return "";
        return "" + shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText();
    }

    @Test
    public void eachAudioStateIndicationSetsItsSourceState() throws Exception {
        connect();
        // audio-state source 1..7 is InputSource code 0..6
        for (int source = 1; source <= 7; source++) {
            // Each source goes to state 2 and then 1, and after each indication the other six
            // codes must read 0, so one indication clears all the rest.
            for (int state : new int[]{2, 1}) {
                int code = source - 1;
                streamer.indicate(StandInStreamer.AUDIO_STATE, (byte) source, (byte) state);
                host.runUntil(() -> DataStore.getInstance().getSourceState(code) == state, 5);
                for (int other = 0; other <= 6; other++) {
                    if (other != code) assertEquals(0, (int) DataStore.getInstance().getSourceState(other));
                }
            }
        }
        // Source 0 with state 0 clears the last one set, code 6, leaving no active source.
        streamer.indicate(StandInStreamer.AUDIO_STATE, (byte) 0, (byte) 0);
        host.runUntil(() -> DataStore.getInstance().getSourceState(6) == 0, 5);
        assertEquals(null, DataStore.getInstance().findActiveSource());
    }

    @Test
    public void muteButtonFollowsTheIdleAndStreamingSettings() throws Exception {
        CarrouselActivity carousel = connect();
        // updateMuteButton is called through reflection, so each rule is checked directly without
        // waiting for an indication.
        Method update = CarrouselActivity.class.getDeclaredMethod("updateMuteButton");
        update.setAccessible(true);
        AppSettings settings = DataStore.getInstance().getSettings();
        // {showMuteIdle, showMuteStreaming, streaming, visible}
        boolean[][] rules = {
                {false, false, false, false}, {false, false, true, false},
                {true, true, false, true}, {true, true, true, true},
                {false, true, false, false}, {false, true, true, true},
                {true, false, false, true}, {true, false, true, false}};
        // Source states are reset before each rule, so streaming comes only from rule[2]. The
        // button is visible when showMuteIdle holds and nothing streams, or showMuteStreaming
        // holds and source 0 streams; otherwise it is invisible rather than gone.
        for (boolean[] rule : rules) {
            settings.showMuteIdle = rule[0];
            settings.showMuteStreaming = rule[1];
            DataStore.getInstance().resetSourceStates();
            if (rule[2]) DataStore.getInstance().putSourceState(0, 2);
            update.invoke(carousel);
            assertEquals(Arrays.toString(rule), rule[3] ? View.VISIBLE : View.INVISIBLE,
                    carousel.findViewById(R.id.btn_mute_hi).getVisibility());
        }
    }
}
