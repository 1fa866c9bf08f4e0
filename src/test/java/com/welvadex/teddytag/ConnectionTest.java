/*
 * Follows tags through the service's lifecycle: the scan monitor picking one saved tag at a time,
 * connection set-up and the lost state, rows while the list is scrolled, periodic housekeeping
 * with Bluetooth switched off, and the release of every link when the list closes. Each test
 * begins with Host.setUp with BLE and Bluetooth on, so database, adapter and bound
 * DeviceBleService are fresh. Time moves only through Host.idle.
 */
package com.welvadex.teddytag;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    /**
     * A and B are saved or merely found as each test needs; C is only ever found.
     */
    static final String A = "00:11:22:33:44:55", B = "00:11:22:33:44:66", C = "00:11:22:33:44:77";

    /**
     * Child i of the list view, which is position i only while the list is not scrolled.
     */
    static View row(DeviceListActivity list, int i, int id) {
        return list.tagListView.getChildAt(i).findViewById(id);
    }

    @Test
    public void savedTagsAreScannedOneAtATimeMarkedWhenMissedAndConnectedWhenSeen() throws Exception {
        Host.setUp(true, true);
        Host.saveTag("Teddy one", A);
        Host.saveTag("Teddy two", B);
        DeviceListActivity list = Host.launch().get();
        // The service's isScanning and tagAddress show which saved tag the monitor is scanning
        // for.
        DeviceBleService s = Host.service;
        // The monitor passes once a second and acts on every sixth: the first saved tag only.
        Host.idle(5000);
        assertFalse(s.isScanning());
        Host.idle(1000);
        assertTrue(s.isScanning());
        assertEquals(A, s.tagAddress);
        // B advertises while the scan is for A, so it is ignored and no manager is made.
        Host.advertise("Teddy two", B, -60);
        assertTrue(s.isScanning());
        assertNull(Host.manager(B));
        // Not seen in 10 s: marked and quiet; the next acting pass (18) takes the other tag.
        Host.idle(10000);
        // Row 0 is A. Scanned state 1 and sound off mark it as missed.
        TagData missed = (TagData) list.tags.get(0);
        assertFalse(s.isScanning());
        assertEquals(1, missed.getScannedState());
        assertFalse(missed.isSoundEnabled());
        Host.idle(2000);
        assertTrue(s.isScanning());
        assertEquals(B, s.tagAddress);
        // Now B is the target, so its advert stops the scan and starts a connection that holds the
        // lock.
        Host.advertise("Teddy two", B, -60);
        assertFalse(s.isScanning());
        assertEquals(ProximityStatus.PROXIMITY_DEVICE_CONNECTING, Host.manager(B).getTag().getProximityState());
        assertTrue(s.connectionLock);
        // Pass 22 clears the mark, but no scan starts while the connection is locked.
        Host.idle(7000);
        assertEquals(0, missed.getScannedState());
        assertFalse(s.isScanning());
        assertNull(Host.manager(A));
    }

    @Test
    public void connectedTagIsSetUpAndReadyThenDropsToItsLostState() throws Exception {
        Host.setUp(true, true);
        Host.saveTag("Teddy one", A);
        DeviceListActivity list = Host.launch().get();
        // A found, unsaved tag (database state 0) beside it: its connect button locks and comes back.
        shadowOf(list).clickMenuItem(R.id.menu_scan);
        Host.advertise("Teddy found", B, -60);
        Host.seeSavedTag("Teddy one", A);
        // Row 0 is A and row 1 the found B; the views are taken now and checked again after
        // connect.
        View progress = row(list, 0, R.id.progress_bar_linkloss), find = row(list, 0, R.id.btn_find_tag);
        View other = row(list, 1, R.id.btn_connect_tag);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertFalse(other.isClickable());
        // Once A connects it is ready and shows symbol 1's image. The find button replaces the
        // progress bar, and the lock is released so B's connect button works again.
        ProximityTagManager m = Host.connect(A);
        TagData tag = m.getTag();
        assertEquals(DeviceStatus.DEVICE_READY_TO_USE, tag.getDeviceState());
        assertTrue(tag.isConnected());
        assertEquals(R.drawable.teddy_blue_large, shadowOf(((ImageView) row(list, 0, R.id.img_tag)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, find.getVisibility());
        assertEquals(View.GONE, progress.getVisibility());
        assertFalse(Host.service.connectionLock);
        assertTrue(other.isClickable());
        assertEquals(R.drawable.add_tag_btn_selector, shadowOf(other.getBackground()).getCreatedFromResId());
        Host.idle(6000);
        assertFalse(Host.service.isScanning()); // the unsaved tag is never scanned for

        BluetoothGatt gatt = m.bluetoothGatt;
        // On the drop the tag goes to the disconnected and failed states, timeout and connect
        // status are zeroed, and the same GATT object is kept.
        Host.drop(A);
        assertEquals(ProximityStatus.PROXIMITY_DEVICE_DISCONNECTED, tag.getProximityState());
        assertEquals(DeviceStatus.DEVICE_FAILED_TO_CONNECT, tag.getDeviceState());
        assertEquals(0, tag.getTimeout());
        assertEquals(0, m.connectStatus);
        assertSame(gatt, m.bluetoothGatt);
        assertFalse(find.isClickable());
        // The monitor's passes over the lost tag leave the main thread free.
        long start = System.nanoTime();
        Host.idle(6000);
        assertTrue(System.nanoTime() - start < 1_000_000_000L);
    }

    @Test
    @Config(qualifiers = "w320dp-h150dp")
    public void rowsFollowTheirTagsWhileTheListIsScrolled() throws Exception {
        Host.setUp(true, true);
        Host.saveTag("Teddy one", A);
        DeviceListActivity list = Host.launch().get();
        for (String found : new String[]{B, C}) {
            shadowOf(list).clickMenuItem(R.id.menu_scan);
            Host.advertise("Teddy found", found, -60);
        }
        // Two rows fit: the found tags are in view, the saved one above them is not.
        list.tagListView.setSelection(2);
        Host.idle(0);
        assertEquals(1, list.tagListView.getFirstVisiblePosition());
        Host.seeSavedTag("Teddy one", A);
        // While A connects, the connect buttons of the rows in view are locked, even though A's
        // row is not among them.
        assertFalse(row(list, 0, R.id.btn_connect_tag).isClickable());
        assertFalse(row(list, 1, R.id.btn_connect_tag).isClickable());
        Host.connect(A);
        Host.idle(1500);
        assertEquals(DeviceStatus.DEVICE_READY_TO_USE, ((TagData) list.tags.get(0)).getDeviceState());
        // After A is ready the locks lift, and child 0 still shows B's disabled image and bar
        // rather than A's ready look.
        assertTrue(row(list, 0, R.id.btn_connect_tag).isClickable());
        assertTrue(row(list, 1, R.id.btn_connect_tag).isClickable());
        assertEquals(R.drawable.teddy_disabled, shadowOf(((ImageView) row(list, 0, R.id.img_tag)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.signal_bar_disabled_alt, shadowOf(((ImageView) row(list, 0, R.id.signal_strength_bar)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void housekeepingReadsBatteryClearsCallFlagAndFollowsBluetooth() throws Exception {
        Host.setUp(true, true);
        // With this name the tag has the call flag set after connect, and its timeout starts at
        // Host's battery value of 100.
        Host.saveTag("Teddy_A one", A);
        Host.launch();
        Host.seeSavedTag("Teddy_A one", A);
        ProximityTagManager m = Host.connect(A);
        TagData tag = m.getTag();
        assertNotNull(Host.service.gattServer);
        assertTrue(tag.isIncomingCall());
        assertEquals(100, tag.getTimeout());
        // A new battery byte of 0x37 is not taken at 6 s, when the call flag is already cleared,
        // but is in the timeout by 31 s.
        m.bluetoothGatt.getService(GattUuids.batteryServiceUuid).getCharacteristic(GattUuids.batteryLevelUuid).setValue(new byte[]{0x37});
        Host.idle(6000);
        assertFalse(tag.isIncomingCall());
        assertEquals(100, tag.getTimeout());
        Host.idle(25000);
        assertEquals(0x37, tag.getTimeout());

        BluetoothGattServer server = Host.service.gattServer;
        // Turning Bluetooth off closes and drops the GATT server within a second. A later drop
        // then also clears the manager's GATT, unlike the drop in the set-up test.
        shadowOf(Host.adapter()).setEnabled(false);
        Host.idle(1000);
        assertTrue(shadowOf(server).isClosed());
        assertNull(Host.service.gattServer);
        Host.drop(A);
        assertNull(m.bluetoothGatt);
        assertEquals(ProximityStatus.PROXIMITY_DEVICE_DISCONNECTED, tag.getProximityState());
    }

    @Test
    public void backKeepsTheAppAndClosingReleasesEveryConnection() throws Exception {
        Host.setUp(true, true);
        Host.saveTag("Teddy one", A);
        Host.saveTag("Teddy two", B);
        ActivityController<DeviceListActivity> c = Host.launch();
        DeviceListActivity list = c.get();
        Host.seeSavedTag("Teddy one", A);
        ProximityTagManager m = Host.connect(A);
        // connect() stops the ringtone it loaded, and under Robolectric a stopped Ringtone cannot
        // play again (SDK 35 hands that to the system's player): the user picks one anew.
        row(list, 0, R.id.img_tag).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_ringtone).performClick();
        // The picker's result comes back with the default ringtone URI; ring volume is set to 5
        // before the tag writes 1 to its alert level.
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)));
        ((AudioManager) Host.service.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        BluetoothGattServer server = Host.service.gattServer;
        shadowOf(server).notifyOnCharacteristicWriteRequest(m.getDevice(), 0, new BluetoothGattCharacteristic(GattUuids.alertLevelUuid, 4, 16), false, false, 0, new byte[]{1});
        Host.idle(0);
        assertTrue(m.ringtone.isPlaying());

        // Back is consumed: the task moves to the back and the activity keeps running, as does the
        // monitor.
        assertTrue(list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(shadowOf(list).isTaskMovedToBack());
        assertFalse(list.isFinishing());
        Host.idle(6000);
        assertTrue(Host.service.isScanning()); // for the unseen second tag
        BluetoothGatt gatt = m.bluetoothGatt;
        // Destroying the activity and unbinding the service stops the ringing, closes the GATT
        // link and the server, and removes every LE scan callback.
        c.pause().stop().destroy();
        Host.service.onUnbind(new Intent(list, DeviceBleService.class));
        assertFalse(m.ringtone.isPlaying());
        assertTrue(shadowOf(gatt).isClosed());
        assertTrue(shadowOf(server).isClosed());
        assertTrue(shadowOf(Host.adapter()).getLeScanCallbacks().isEmpty());
    }
}
