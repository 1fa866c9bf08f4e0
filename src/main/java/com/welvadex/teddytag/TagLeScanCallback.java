/*
 * Handles LE scan results while the service looks for one tag. The first result from the address
 * in tagAddress with a non-zero RSSI stops the scan, clears the scanning state, marks the tag at
 * tagIndex in range and scanned, and broadcasts a connect request with its address.
 */
package com.welvadex.teddytag;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

final class TagLeScanCallback implements BluetoothAdapter.LeScanCallback {
    final DeviceBleService service;

    TagLeScanCallback(DeviceBleService service) {
        this.service = service;
    }

    @Override
    public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Results with RSSI 0 are skipped, and the scan keeps running.
        if (device.getAddress().equals(this.service.tagAddress) && rssi != 0) {
            this.service.bluetoothAdapter.stopLeScan(this.service.scanCallback);
            DeviceBleService.clearScanning(this.service);

            // tagIndex must be a valid index into tagList, or get throws.
            TagData tag = (TagData) this.service.tagList.get(this.service.tagIndex);
            tag.setRangeState(1);
            tag.setScannedState(1);

            DeviceBleService.broadcastWithAdditionalData(this.service, "com.arditech.findmystuff.ACTION_GATT_CONNECT_TAG", tag.getAddress());
        }
    }
}
