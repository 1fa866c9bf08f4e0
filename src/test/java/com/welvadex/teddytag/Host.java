/*
 * Tests call setUp first, then launch, then drive tags with seeSavedTag, advertise, connect and
 * drop. Every step ends in idle, which advances the main looper's clock so posted and delayed work
 * runs. The bound service sits in the static service field, shared by all helpers and replaced on
 * each setUp. manager looks tags up among the service's managers, so connect needs a manager the
 * app has already made, for example after seeSavedTag.
 */
package com.welvadex.teddytag;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Does the Android system's part for the app under Robolectric: the BLE feature and the adapter
 * on, the default ringtone known to the media player, the real DeviceBleService bound. Robolectric's
 * Bluetooth shadows stand in for the tags.
 */
final class Host {
    /**
     * Replaced by each setUp; read for managers, scan state and the GATT server.
     */
    static DeviceBleService service;

    static void setUp(boolean bleFeature, boolean bluetoothOn) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each test has a fresh data folder: the singleton must not keep the last test's database.
        Field instance = DeviceDbAdapter.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, bleFeature);
        shadowOf(adapter()).setEnabled(bluetoothOn);
        // Gives the default ringtone a 60000 ms duration, so the shadow media player can prepare
        // and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Created but not started; its onBind binder is what bindService hands to the list.
        service = Robolectric.buildService(DeviceBleService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DeviceBleService.class),
                service.onBind(new Intent(app, DeviceBleService.class)));
    }

    static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Starts the launcher and lets the splash hand over to the tag list.
     */
    static ActivityController<DeviceListActivity> launch() {
        // setup runs create, start and resume; the 1500 ms idle lets the splash's delayed task run
        // and start the next activity.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        idle(1500);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The list is built from the intent the splash started; idle(0) then runs what setup
        // posted.
        ActivityController<DeviceListActivity> list = Robolectric.buildActivity(DeviceListActivity.class, next).setup();
        idle(0);
        return list;
    }

    static TagData saveTag(String name, String address) {
        DeviceDbAdapter store = DeviceDbAdapter.getInstance();
        // open is called on every save; the store is the same singleton the app uses.
        store.open(RuntimeEnvironment.getApplication());
        TagData tag = new TagData();
        tag.setName(name);
        tag.setAddress(address);
        // Every test tag gets proximity level 1, symbol 1 and the default ringtone; symbol 1 is
        // the teddy_blue_large image the tests expect.
        tag.setProximityLevel(1);
        tag.setTagSymbol(1);
        tag.setRingtoneUri(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());
        store.saveTag(tag);
        return tag;
    }

    /**
     * The tag advertises: every LE scan callback the app has registered sees it.
     */
    static void advertise(String name, String address, int rssi) {
        BluetoothDevice device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter()).getLeScanCallbacks()) {
            // Empty scan record; only the callbacks registered at this moment see the advert.
            callback.onLeScan(device, rssi, new byte[0]);
        }
        idle(0);
    }

    /**
     * Lets the service's monitor start its scan for a saved tag, then the tag advertises.
     */
    static void seeSavedTag(String name, String address) {
        // Waits at most 12 s for a scan. The advert is sent even if none started, and then no
        // callback receives it.
        for (int i = 0; i < 12 && !service.isScanning(); i++) {
            idle(1000);
        }
        advertise(name, address, -60);
    }

    /**
     * The tag answers the connection the app started: it is bonded, offers its services (link
     * loss alert level 0, immediate alert, battery 100 %) and connects as a phone's link does (its
     * disconnect() then calls back); the app's setup runs.
     */
    static ProximityTagManager connect(String address) {
        ProximityTagManager manager = manager(address);
        // Services go onto the manager's GATT before the connection is reported, so discovery
        // finds them. If the app has not begun connecting, manager returns null and this line
        // throws.
        shadowOf(manager.bluetoothGatt).addDiscoverableService(service(GattUuids.linkLossUuid, 0));
        shadowOf(manager.bluetoothGatt).addDiscoverableService(service(GattUuids.immediateAlertUuid, 0));
        shadowOf(manager.bluetoothGatt).addDiscoverableService(service(GattUuids.batteryServiceUuid, 0x64));
        BluetoothDevice device = adapter().getRemoteDevice(address);
        // The bond state is set before notifyConnection reports the link.
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(manager.bluetoothGatt).notifyConnection(address);
        idle(0);
        return manager;
    }

    /**
     * The tag drops its link.
     */
    static void drop(String address) {
        // Status 0 with the disconnected state on the device's GATT connection; idle(0) runs the
        // app's reaction.
        shadowOf(adapter().getRemoteDevice(address)).simulateGattConnectionChange(0, BluetoothAdapter.STATE_DISCONNECTED);
        idle(0);
    }

    static ProximityTagManager manager(String address) {
        // Linear search of the service's managers by tag address; null when none matches.
        for (Object manager : service.tags) {
            if (((ProximityTagManager) manager).getTag().getAddress().equals(address)) {
                return (ProximityTagManager) manager;
            }
        }
        return null;
    }

    private static BluetoothGattService service(java.util.UUID uuid, int value) {
        BluetoothGattService gattService = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The battery service gets the battery level characteristic and any other uuid gets the
        // alert level. Each is readable and writable and holds one byte, for example 0x64 for the
        // battery.
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                uuid.equals(GattUuids.batteryServiceUuid) ? GattUuids.batteryLevelUuid : GattUuids.alertLevelUuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.setValue(new byte[]{(byte) value});
        gattService.addCharacteristic(characteristic);
        return gattService;
    }

    static void idle(long millis) {
        // Moves the main looper's clock forward by millis and runs every task due by then; 0 runs
        // only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
