/*
 * Drives the device list through a tag's alert write and disconnect, then through direct
 * showNotification calls. It reads back the single notification's inbox extras through
 * Robolectric's shadow notification manager. Both tests start from the same setUp: a saved tag at
 * A and a launched list activity, so every notification comes from that one list instance.
 */
package com.welvadex.teddytag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;

/** One inbox notification with the last six messages; tapping it opens the list. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    static final String A = "00:11:22:33:44:55";
    ActivityController<DeviceListActivity> controller;
    DeviceListActivity list;

    @Before
    public void setUp() throws Exception {
        Host.setUp(true, true);
        Host.saveTag("Teddy one", A);
        controller = Host.launch();
        list = controller.get();
    }

    /**
     * Shadow of the list's notification manager; getNotification(0) below looks up the
     * notification posted with id 0.
     */
    ShadowNotificationManager manager() {
        return shadowOf(list.getSystemService(NotificationManager.class));
    }

    String[] lines() {
        CharSequence[] lines = manager().getNotification(0).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        // String::valueOf turns a null slot into the text "null", so an unused inbox slot can
        // still be compared as a string.
        return Arrays.stream(lines).map(String::valueOf).toArray(String[]::new);
    }

    @Test
    public void tagEventsShareOneInboxNotificationThatOpensTheList() {
        controller.pause().resume(); // the user leaves the list and comes back
        Host.seeSavedTag("Teddy one", A);
        Host.connect(A);
        // A write of value 1 to the alert level characteristic is what produces the "is calling"
        // line asserted below.
        shadowOf(Host.service.gattServer).notifyOnCharacteristicWriteRequest(Host.adapter().getRemoteDevice(A), 1,
                new BluetoothGattCharacteristic(GattUuids.alertLevelUuid, 4, 16), false, false, 0, new byte[]{1});
        shadowOf(Host.adapter().getRemoteDevice(A)).simulateGattConnectionChange(0, BluetoothGatt.STATE_DISCONNECTED);
        // Runs the posted work so both events reach the notification before it is read.
        Host.idle(0);

        assertEquals(1, manager().size());
        Notification n = manager().getNotification(0);
        assertEquals("Tag Disconnected", n.extras.getString(Notification.EXTRA_TITLE));
        String[] lines = lines();
        // The body text is the newest line, the disconnect, not the first one.
        assertEquals(lines[1], n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Only the endings are pinned, so any text placed before each message is left unchecked.
        assertTrue(lines[0].endsWith("Teddy one is calling. "));
        assertTrue(lines[1].endsWith("Teddy one disconnected. "));
        assertEquals("null", lines[2]);
        assertEquals(DeviceListActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void inboxKeepsTheLastSixLinesDroppingTheOldestFirst() {
        // Six lines fill the inbox exactly; the seventh and eighth each push out the oldest line,
        // and the notification count stays at one throughout.
        for (String line : "A B C D E F".split(" ")) {
            list.showNotification("Title", line);
        }
        assertArrayEquals("A B C D E F".split(" "), lines());
        list.showNotification("Title", "G");
        assertArrayEquals("B C D E F G".split(" "), lines());
        list.showNotification("Title", "H");
        assertArrayEquals("C D E F G H".split(" "), lines());
        assertEquals(1, manager().size());
    }
}
