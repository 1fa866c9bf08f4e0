package com.welvadex.teddytag;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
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
    static DeviceBleService service;

    static void setUp(boolean bleFeature, boolean bluetoothOn) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each test has a fresh data folder: the singleton must not keep the last test's database.
        Field instance = DeviceDbAdapter.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, bleFeature);
        shadowOf(adapter()).setEnabled(bluetoothOn);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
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
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        idle(1500);
        Intent next = shadowOf(splash).getNextStartedActivity();
        ActivityController<DeviceListActivity> list = Robolectric.buildActivity(DeviceListActivity.class, next).setup();
        idle(0);
        return list;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
