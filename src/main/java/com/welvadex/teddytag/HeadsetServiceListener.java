/*
 * Keeps the service's headset field in step with the headset profile proxy. The field is set when
 * the headset profile connects and set back to null whenever any profile disconnects, so readers
 * of the field must handle null.
 */
package com.welvadex.teddytag;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;

final class HeadsetServiceListener implements BluetoothProfile.ServiceListener {
    final DeviceBleService service;

    HeadsetServiceListener(DeviceBleService service) {
        this.service = service;
    }

    @Override
    public final void onServiceConnected(int profile, BluetoothProfile proxy) {
        // Other profiles are ignored here. Any profile disconnect still clears the headset proxy.
        if (profile == BluetoothProfile.HEADSET) {
            this.service.headset = (BluetoothHeadset)proxy;
        }

    }

    @Override
    public final void onServiceDisconnected(int profile) {
        this.service.headset = null;
    }
}
