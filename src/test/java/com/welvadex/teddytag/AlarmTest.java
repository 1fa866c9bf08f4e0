/*
 * Drives the alarm paths of the service and the list end to end. setUp leaves one saved tag
 * connected and ready. Each test then feeds RSSI readings, tag writes to the app's GATT server or
 * link drops, advances the main looper, and checks the row's drawables, the ringtone, the bytes
 * written to the tag, notifications and broadcasts. The Ring shadow replaces Ringtone playback, so
 * ringing() sees the last play or stop. range() bypasses the looper and sets the five samples
 * directly before a single calculateRangeAlarm call.
 */
package com.welvadex.teddytag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.media.Ringtone;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

/** Signal, range alarm, find a tag, find the phone, link loss; with a ready tag. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AlarmTest.Ring.class)
public class AlarmTest {
    static final String A = "00:11:22:33:44:55";
    DeviceListActivity list;
    /**
     * The tag's manager inside the service; tests read and set its ringtone, GATT, samples and
     * alarm level directly.
     */
    ProximityTagManager m;
    /**
     * The manager's TagData, the same object the list row shows.
     */
    TagData tag;

    /** The phone's ringtone player; Robolectric has none once a Ringtone was stopped. */
    @Implements(Ringtone.class)
    public static class Ring {
        /**
         * One flag per Ringtone: play sets it, stop clears it and isPlaying reports it, so a
         * ringtone can sound again after being stopped.
         */
        boolean on;

        @Implementation
        protected void play() { on = true; }

        @Implementation
        protected void stop() { on = false; }

        @Implementation
        protected boolean isPlaying() { return on; }
    }

    @Before
    public void setUp() throws Exception {
        // BLE feature present and adapter on; the list then finds the saved tag by scan before
        // connect answers for it.
        Host.setUp(true, true);
        Host.saveTag("Teddy one", A);
        list = Host.launch().get();
        Host.seeSavedTag("Teddy one", A);
        m = Host.connect(A);
        tag = m.getTag();
    }

    /**
     * Always child 0, which is the only tag's row.
     */
    View row(int id) { return list.tagListView.getChildAt(0).findViewById(id); }

    /**
     * Resource id the ImageView's drawable was built from, so images compare as ints.
     */
    int image(int id) { return shadowOf(((ImageView) row(id)).getDrawable()).getCreatedFromResId(); }

    int button() { return shadowOf(row(R.id.btn_find_tag).getBackground()).getCreatedFromResId(); }

    boolean ringing() { return m.ringtone.isPlaying(); }

    /**
     * First byte of the app's latest write over the tag's GATT link; the tests below expect 2 when
     * the tag is asked to sound and 0 when it is silenced.
     */
    byte written() { return shadowOf(m.bluetoothGatt).getLatestWrittenBytes()[0]; }

    /** The tag reports each reading at one RSSI poll. */
    void rssi(int... values) {
        for (int v : values) {
            shadowOf(m.bluetoothGatt).setRssi(v);
            // Each reading is set before the clock moves 1500 ms, so the poll in that window reads
            // it.
            Host.idle(1500);
        }
    }

    void tagWrites(int value) {
        // The tag writes one byte to the alert level characteristic of the app's GATT server, with
        // request id 1; idle(0) runs the work the write posts.
        shadowOf(Host.service.gattServer).notifyOnCharacteristicWriteRequest(Host.adapter().getRemoteDevice(A), 1,
                new BluetoothGattCharacteristic(GattUuids.alertLevelUuid, 4, 16), false, false, 0, new byte[]{(byte) value});
        Host.idle(0);
    }

    String notified() {
        // Every alert checked here uses notification id 0; title and text are joined as "title:
        // text" for the regex checks.
        Notification n = shadowOf(list.getSystemService(NotificationManager.class)).getNotification(0);
        return n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    long sent(String action) {
        // Counts the proximity-alarm broadcasts ending in the given suffix, ON or OFF, across the
        // whole test.
        return shadowOf(list.getApplication()).getBroadcastIntents().stream()
                .filter(i -> ("com.arditech.findmystuff.ACTION_GATT_PROXIMITY_ALARM_" + action).equals(i.getAction())).count();
    }

    @Test
    public void signalBarFollowsEachPollAndIsDisabledOnceLost() {
        // Two polls at -60 give five bars and two at -80 give two bars.
        rssi(-60, -60);
        assertEquals(R.drawable.signal_bar_off_5, image(R.id.signal_strength_bar));
        rssi(-80, -80);
        assertEquals(R.drawable.signal_bar_off_2, image(R.id.signal_strength_bar));
        // After the drop, one more poll switches the bar to the disabled image.
        Host.drop(A);
        Host.idle(1500);
        assertEquals(R.drawable.signal_bar_disabled_alt, image(R.id.signal_strength_bar));
    }

    @Test
    public void outOfRangeRaisesTheAlarmOnceAndBackInRangeSilencesIt() {
        // Stays quiet after one low reading, and after a strong one followed by four lows. It
        // rings once six lows follow the strong one, with the far bar, a notification naming the
        // tag, one ON broadcast and a write of 2.
        rssi(-95);
        assertFalse(ringing());
        rssi(-60, -95, -96, -97, -98);
        assertFalse(ringing());
        rssi(-99, -100);
        assertTrue(ringing());
        assertEquals(R.drawable.signal_bar_far_1, image(R.id.signal_strength_bar));
        assertTrue(notified(), notified().matches("Proximity Alert: .* Tag #Teddy one is out of range\\."));
        assertEquals(1, sent("ON"));
        assertEquals(2, written());
        // A strong reading silences it with a write of 0 and one OFF broadcast; the bar is back to
        // five only after the next poll.
        rssi(-60);
        assertFalse(ringing());
        assertEquals(0, written());
        assertEquals(1, sent("OFF"));
        Host.idle(1500);
        assertEquals(R.drawable.signal_bar_off_5, image(R.id.signal_strength_bar));
    }

    @Test
    public void findButtonBeepsTheTagAndSilenceButtonStopsTheRinging() {
        assertEquals(View.VISIBLE, row(R.id.btn_find_tag).getVisibility());
        // Find writes 2 to the tag. The tag's write of 1 turns the button into silence, and a
        // second click stops ringing, writes 0 and restores the find button.
        row(R.id.btn_find_tag).performClick();
        assertEquals(2, written());
        tagWrites(1);
        assertEquals(R.drawable.silent_me_btn_selector, button());
        row(R.id.btn_find_tag).performClick();
        assertFalse(ringing());
        assertEquals(0, written());
        assertEquals(R.drawable.find_me_btn_selector, button());
    }

    @Test
    public void tagCallsThePhoneNextWriteStopsAndThreeAsksForSleep() {
        // A first alert write from the tag rings the phone and notifies; the next one silences it
        // and writes 0 back.
        tagWrites(1);
        assertTrue(ringing());
        assertTrue(notified(), notified().matches("Find my phone/tablet: .* Teddy one is calling\\. "));
        assertEquals(R.drawable.silent_me_btn_selector, button());
        tagWrites(1);
        assertFalse(ringing());
        assertEquals(0, written());
        assertEquals(R.drawable.find_me_btn_selector, button());
        // A write of 3 opens the sleep mode dialog instead of ringing.
        tagWrites(3);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(list.getString(R.string.sleep_mode), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void lostTagIsDisabledNotifiedAndRingsAndAStuckReconnectIsClosed() {
        // On the drop the row is disabled and the notification shown at once; ringing starts
        // within a second.
        Host.drop(A);
        assertEquals(R.drawable.teddy_disabled, image(R.id.img_tag));
        assertFalse(row(R.id.btn_find_tag).isClickable());
        assertTrue(notified(), notified().matches("Tag Disconnected: .* Teddy one disconnected\\. "));
        Host.idle(1000);
        assertTrue(ringing());
        // Once the tag is seen again, the reconnect's GATT is still open 20 s later and closed by
        // 21 s.
        Host.seeSavedTag("Teddy one", A);
        BluetoothGatt gatt = m.bluetoothGatt;
        Host.idle(20000);
        assertFalse(shadowOf(gatt).isClosed());
        Host.idle(1000);
        assertTrue(shadowOf(gatt).isClosed());
    }

    /** Level after one count from level 0 on five samples (oldest first): 2 raised, 0 not. */
    int range(int threshold, float... s) {
        tag.setRssiThreshold(threshold);
        m.rssiSample1 = s[0];
        m.rssiSample2 = s[1];
        m.rssiSample3 = s[2];
        m.rssiSample4 = s[3];
        m.rssiSample5 = s[4];
        // The tag's current RSSI is the newest sample.
        tag.setRssi(s[4]);
        m.alarmLevel = 0;
        ProximityTagManager.calculateRangeAlarm(m);
        return m.alarmLevel;
    }

    @Test
    public void rangeAlarmCountsSamplesBelowThresholdAndEndsAfterItsCount() {
        // Five samples all below -90 raise the alarm. A first sample of -80 keeps the level at 0.
        // Against -70, a first sample of -60 still raises it. Samples of -91 and -92 against -90
        // do not.
        assertEquals(2, range(-90, -95, -96, -97, -98, -99));
        assertEquals(0, range(-90, -80, -96, -97, -98, -99));
        assertEquals(2, range(-70, -60, -80, -81, -82, -83));
        assertEquals(0, range(-90, -91, -92, -91, -92, -91));
        // At level 15 with alarm mode 1, one count reaches 16 and rings. The next call ends the
        // alarm: level 0, silence, mode 0 and a write of 0.
        m.alarmLevel = 15;
        tag.setAlarmMode(1);
        tag.setRssi(-90);
        ProximityTagManager.calculateRangeAlarm(m);
        assertEquals(16, m.alarmLevel);
        assertTrue(ringing());
        ProximityTagManager.calculateRangeAlarm(m);
        assertEquals(0, m.alarmLevel);
        assertFalse(ringing());
        assertEquals(0, tag.getAlarmMode());
        assertEquals(0, written());
    }

    @Test
    public void signalBarThresholdsByAlarmMode() {
        // Rows are {alarm mode, RSSI, expected bar}. In mode 0, -64 still gives five bars, -65
        // gives four, -75 three, -80 through -86 two, and -87 one. Modes 1 to 3 use the far and
        // near images instead.
        int[][] cases = {{0, -64, R.drawable.signal_bar_off_5}, {0, -65, R.drawable.signal_bar_off_4},
                {0, -75, R.drawable.signal_bar_off_3}, {0, -80, R.drawable.signal_bar_off_2},
                {0, -86, R.drawable.signal_bar_off_2}, {0, -87, R.drawable.signal_bar_off_1},
                {1, -74, R.drawable.signal_bar_far_4}, {3, -79, R.drawable.signal_bar_near_3},
                {2, -50, R.drawable.signal_bar_near_3}};
        for (int[] c : cases) {
            tag.setAlarmMode(c[0]);
            list.updateSignalStrength(0, c[1]);
            assertEquals(c[1] + " mode " + c[0], c[2], image(R.id.signal_strength_bar));
        }
        // A failed tag in sleep state 1 shows the sleep bar whatever the reading;
        // setSignalStrengthInactive shows the disabled bar.
        tag.setDeviceState(DeviceStatus.DEVICE_FAILED_TO_CONNECT);
        tag.setSleepState(1);
        list.updateSignalStrength(0, -60);
        assertEquals(R.drawable.signal_bar_sleep, image(R.id.signal_strength_bar));
        list.setSignalStrengthInactive(0, 0);
        assertEquals(R.drawable.signal_bar_disabled_alt, image(R.id.signal_strength_bar));
    }

    @Test
    public void tagWriteSilencesARangeAlarmAndIsSkippedForACallFlagOrOtherRemote() {
        // With a range alarm ringing (mode 1), the tag's write silences it and clears the mode.
        tag.setAlarmMode(1);
        m.playRingtone();
        tagWrites(1);
        assertFalse(ringing());
        assertEquals(0, tag.getAlarmMode());
        // With the call flag set, a write only clears the flag. With remote type 1 it does not
        // ring, and with type 0 it rings again.
        tag.setIncomingCall(true);
        tagWrites(1);
        assertFalse(ringing() || tag.isIncomingCall());
        tag.setRemoteType(1);
        tagWrites(1);
        assertFalse(ringing());
        tag.setRemoteType(0);
        tagWrites(1);
        assertTrue(ringing());
    }

    @Test
    public void ringingStopsItselfOnTheSixteenthPass() {
        // Ringing started by a tag write stops by itself between 15 and 16 s, and the find button
        // comes back.
        tagWrites(1);
        Host.idle(15000);
        assertTrue(ringing());
        Host.idle(1000);
        assertFalse(ringing());
        assertEquals(R.drawable.find_me_btn_selector, button());
    }
}
