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
        // Profile 1 is BluetoothProfile.HEADSET and others are ignored here. Any profile
        // disconnect still clears the headset proxy.
        if (profile == 1) {
            this.service.headset = (BluetoothHeadset)proxy;
        }

    }

    @Override
    public final void onServiceDisconnected(int profile) {
        this.service.headset = null;
    }
}
