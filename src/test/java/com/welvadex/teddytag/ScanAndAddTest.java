/*
 * Exercises the device list's start-up checks, its BLE scan and the connect button, driving
 * Bluetooth through Robolectric shadows and the Host helpers. Scan results are injected by calling
 * the single registered LeScanCallback with a named remote device. Host.idle lets posted and
 * delayed work run, so timings such as the scan stop can be stepped. The helpers at the end read
 * scan state from four places at once: the isScanning flag, the adapter's callback list, the
 * action bar items and the spinner. A test fails if any of them disagree.
 */
package com.welvadex.teddytag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class ScanAndAddTest {
    @Test
    public void withoutBleTheDialogButtonClosesTheApp() throws Exception {
        // setUp(false, true) is the case the list answers with the BLE-unsupported dialog.
        Host.setUp(false, true);
        DeviceListActivity list = Host.launch().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(list.getString(R.string.ble_not_supported), shadowOf(dialog).getTitle().toString());
        assertFalse(list.isFinishing());
        // The list is still open until the neutral button is pressed, so closing comes from the
        // button and not from the dialog showing.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.idle(0);
        assertTrue(list.isFinishing());
    }

    @Test
    public void bluetoothOffAsksToTurnItOnAndDecliningCloses() throws Exception {
        Host.setUp(true, false);
        ActivityController<DeviceListActivity> controller = Host.launch();
        DeviceListActivity list = controller.get();
        ShadowActivity shadow = shadowOf(list);
        ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.getAction());
        // The same enable request is answered twice: accepting keeps the list open and declining
        // finishes it.
        shadow.receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertFalse(list.isFinishing());
        shadow.receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertTrue(list.isFinishing());
        // As on a phone, unbinding a service that was never bound throws.
        shadowOf(list.getApplication()).setUnbindServiceShouldThrowIllegalArgument(true);
        controller.pause().stop().destroy();
    }

    @Test
    public void withoutAnAdapterTheAppClosesCleanly() throws Exception {
        Host.setUp(true, true);
        // The adapter is gone when the service connects: the list closes, no monitor pass runs
        // and the service's unbind has nothing to release.
        ActivityController<DeviceListActivity> controller = Robolectric.buildActivity(DeviceListActivity.class).create().start().resume();
        // Support is switched off only after resume, so the failure is met when the service
        // connects rather than in onCreate.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Host.idle(2000);
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        // Called by hand after destroy; the test passes only if unbinding with no adapter
        // completes without throwing.
        Host.service.onUnbind(new Intent(controller.get(), DeviceBleService.class));
        // No adapter from the start: the list closes in onCreate and is destroyed unresumed.
        controller = Robolectric.buildActivity(DeviceListActivity.class).create();
        assertTrue(controller.get().isFinishing());
        controller.destroy();
    }

    @Test
    public void scanRunsFromTheMenuWithASpinnerAndEndsByStopTimeOrANewTag() throws Exception {
        Host.setUp(true, true);
        DeviceListActivity list = Host.launch().get();
        // No saved tag: the scan starts by itself.
        assertScanning(list, true);
        // The automatic scan is still running at 9.9 s and has stopped by 10.1 s, which pins its
        // stop time between the two.
        Host.idle(9900);
        assertScanning(list, true);
        Host.idle(200);
        assertScanning(list, false);

        click(list, R.id.menu_scan);
        assertScanning(list, true);
        click(list, R.id.menu_stop);
        assertScanning(list, false);

        click(list, R.id.menu_scan);
        BluetoothAdapter.LeScanCallback callback = callback();
        // One matching tag ends a menu-started scan and removes its callback from the adapter.
        found(callback, "Teddy 1", "00:00:00:00:00:01");
        assertEquals(1, list.tags.size());
        assertScanning(list, false);
        assertTrue(shadowOf(Host.adapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void scanListsArdiAndTeddyNamesOnceEachWhileTwoOrFewerAreListed() throws Exception {
        Host.setUp(true, true);
        DeviceListActivity list = Host.launch().get();
        BluetoothAdapter.LeScanCallback callback = callback();
        // Names are matched case-sensitively on Teddy and Ardi: lowercase "teddy", upper-case
        // "ARDI", "Phone" and a device with no name all add nothing.
        found(callback, "teddy", "00:00:00:00:00:01");
        found(callback, "ARDI", "00:00:00:00:00:02");
        found(callback, "Phone", "00:00:00:00:00:03");
        found(callback, null, "00:00:00:00:00:04");
        assertEquals(0, list.tags.size());
        assertTrue(list.isScanning);

        // The first new tag ends the scan; results already on their way still arrive.
        found(callback, "xArdix", "00:00:00:00:00:05");
        // Same address as xArdix, so this result adds no second row.
        found(callback, "My Teddy", "00:00:00:00:00:05");
        found(callback, "My Teddy", "00:00:00:00:00:06");
        assertEquals(2, list.tags.size());
        // With two tags listed, 07 is still added as the third; 08 then finds three listed and is
        // dropped, though its name matches.
        found(callback, "Teddy", "00:00:00:00:00:07");
        found(callback, "Ardi", "00:00:00:00:00:08");
        assertEquals(3, list.tags.size());
        assertEquals("00:00:00:00:00:07", ((TagData) list.tags.get(2)).getAddress());
        // The rows are laid out only after the posted update runs; they keep discovery order, with
        // xArdix first.
        Host.idle(100);
        assertEquals(3, list.tagListView.getChildCount());
        assertEquals("xArdix", name(list, 0));
    }

    @Test
    public void connectButtonSavesAndConnectsTheTagAndLocksTheOthersUntilUnlocked() throws Exception {
        Host.setUp(true, true);
        ActivityController<DeviceListActivity> controller = Host.launch();
        DeviceListActivity list = controller.get();
        BluetoothAdapter.LeScanCallback callback = callback();
        found(callback, "Teddy A", "00:00:00:00:00:0A");
        // Ten seconds of idle time let any pending scan stop run before the menu starts a new scan
        // for Ardi B.
        Host.idle(10000);
        click(list, R.id.menu_scan);
        found(callback, "Ardi B", "00:00:00:00:00:0B");
        Host.idle(100);

        row(list, 0, R.id.btn_connect_tag).performClick();
        Host.idle(0);
        assertEquals(View.GONE, row(list, 0, R.id.btn_connect_tag).getVisibility());
        assertEquals(View.VISIBLE, row(list, 0, R.id.btn_setting).getVisibility());
        assertEquals(ProximityStatus.PROXIMITY_DEVICE_CONNECTING, ((TagData) list.tags.get(0)).getProximityState());
        assertEquals(View.VISIBLE, row(list, 0, R.id.progress_bar_linkloss).getVisibility());
        assertEquals(1, Host.service.tags.size());
        // While one tag is connecting, every other row's connect button shows the disabled
        // drawable and ignores clicks until unlockConnection is called.
        View other = row(list, 1, R.id.btn_connect_tag);
        assertEquals(R.drawable.add_tag_disabled, shadowOf(other.getBackground()).getCreatedFromResId());
        assertFalse(other.isClickable());

        list.bleService.unlockConnection();
        Host.idle(0);
        assertEquals(R.drawable.add_tag_btn_selector, shadowOf(other.getBackground()).getCreatedFromResId());
        assertTrue(other.isClickable());

        controller.pause().stop().destroy();
        // A fresh launch reads only the connected tag back, because Ardi B was listed but never
        // saved; with a saved tag present, no scan starts by itself.
        list = Host.launch().get();
        assertEquals(1, list.tags.size());
        assertEquals("Teddy A", name(list, 0));
        assertEquals(View.VISIBLE, row(list, 0, R.id.btn_setting).getVisibility());
        assertFalse(list.isScanning);
    }

    /**
     * Idles after the click so that work the click posts has run before the caller asserts.
     */
    private static void click(DeviceListActivity list, int item) {
        // The action bar item the user taps.
        list.findViewById(item).performClick();
        Host.idle(0);
    }

    private static void assertScanning(DeviceListActivity list, boolean scanning) {
        assertEquals(scanning, list.isScanning);
        assertEquals(scanning, shadowOf(Host.adapter()).getLeScanCallbacks().contains(list.leScanCallback));
        // The action bar shows Stop and the spinner (menu_refresh's action view) while scanning.
        assertEquals(scanning, list.findViewById(R.id.menu_stop) != null);
        assertEquals(!scanning, list.findViewById(R.id.menu_scan) != null);
        View refresh = list.findViewById(R.id.menu_refresh);
        // While scanning, menu_refresh's action view is a ViewGroup whose first child is a
        // ProgressBar; otherwise it must not be.
        assertEquals(scanning, refresh instanceof ViewGroup && ((ViewGroup) refresh).getChildAt(0) instanceof ProgressBar);
        // No item is a "Refresh" button that nothing serves.
        ArrayList<View> texts = new ArrayList<>();
        list.getWindow().getDecorView().findViewsWithText(texts, "Refresh", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(texts.isEmpty());
    }

    private static BluetoothAdapter.LeScanCallback callback() {
        return shadowOf(Host.adapter()).getSingleLeScanCallback();
    }

    /**
     * Gives the shadow device its name, then reports it to the callback with RSSI -60 and an empty
     * scan record; a null name leaves the device unnamed.
     */
    private static void found(BluetoothAdapter.LeScanCallback callback, String name, String address) {
        BluetoothDevice device = Host.adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        callback.onLeScan(device, -60, new byte[0]);
        Host.idle(0);
    }

    /**
     * Asserts that the row exists first, so a missing row fails here rather than as a null pointer
     * in the caller.
     */
    private static View row(DeviceListActivity list, int position, int id) {
        View row = list.tagListView.getChildAt(position);
        assertNotNull(row);
        return row.findViewById(id);
    }

    private static String name(DeviceListActivity list, int position) {
        return ((TextView) row(list, position, R.id.tag_name)).getText().toString();
    }
}
