/*
 * Applies client-side GATT events from one tag to its ProximityTagManager: the tag's state fields,
 * the link loss counter, the RSSI history and the GATT handle. A connection clears the proximity
 * alert and starts service discovery. A successful discovery waits one second, requests the tag
 * state and broadcasts GATT_READY, and every discovery result restarts RSSI polling. Each
 * successful RSSI reading feeds link loss detection, the five-sample history and, for a ready
 * connected tag, the range alarm. A disconnect stops polling and the ringtone and resets the tag's
 * connection and alarm fields.
 */
package com.welvadex.teddytag;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.util.UUID;

final class GattCallback extends BluetoothGattCallback {
    /**
     * The manager whose tag, counters, samples and GATT handle every callback here reads and
     * changes.
     */
    final ProximityTagManager connection;

    GattCallback(ProximityTagManager connection) {
        super();
        this.connection = connection;
    }

    /**
     * Notifications from the tag are ignored; only reads, connection changes, RSSI and discovery
     * results act.
     */
    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        UUID serviceUUID = characteristic.getService().getUuid();
        // A read on the link loss service, the tag state that readTagState asks for, completes
        // setup: the proximity alert is enabled and GATT_READY is broadcast.
        if (serviceUUID.equals(GattUuids.linkLossUuid)) {
            this.connection.tag.setProximityAlert(true);
            this.connection.broadcast("com.arditech.findmystuff.ACTION.GATT_READY", this.connection.tag.getAddress());
        } else if (serviceUUID.equals(GattUuids.batteryServiceUuid)) {
            byte[] value = characteristic.getValue();
            // On a null value the timeout keeps its previous value.
            if (value != null) {
                // The value's hex text is parsed as one base-16 int, so hex text 3C sets a timeout
                // of 60; text beyond the int range makes parseInt throw.
                this.connection.tag.setTimeout(Integer.parseInt(HexUtils.bytesToHex(value), 16));
            }
        }
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Connecting and disconnecting states are ignored.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // Stays cleared until the link loss read in onCharacteristicRead sets it again, so a
            // new connection starts without a proximity alert.
            this.connection.tag.setProximityAlert(false);
            this.connection.discoverServices();
            // Status 2 marks the link as up; RssiPollTask keeps polling only while connectStatus
            // is non-zero.
            this.connection.connectStatus = 2;
            this.connection.tag.setProximityState(ProximityStatus.PROXIMITY_DEVICE_CONNECTED);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            this.connection.stopRssiPolling();
            this.connection.stopRingtone();
            // Zero here makes the next RssiPollTask run take its fallback instead of reading RSSI
            // again.
            this.connection.connectStatus = 0;
            this.connection.tag.setProximityState(ProximityStatus.PROXIMITY_DEVICE_DISCONNECTED);
            this.connection.tag.setDeviceState(DeviceStatus.DEVICE_FAILED_TO_CONNECT);
            this.connection.tag.setTimeout(0);
            this.connection.tag.setProximityAlert(false);
            this.connection.tag.setSleep(true);
            // The GATT handle is cleared only when the adapter itself is off; with Bluetooth on,
            // the handle is kept.
            if (!this.connection.bluetoothAdapter.isEnabled()) {
                ProximityTagManager.clearGatt(this.connection);
            }
            // Broadcast last, after every field above is reset, so receivers see the tag already
            // marked disconnected.
            this.connection.broadcast("com.arditech.findmystuff.ACTION_GATT_DISCONNECTED", this.connection.tag.getAddress());
        }
    }

    @Override
    public final void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    }

    @Override
    public final void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        // A failed read changes no counters or history.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            this.connection.tag.setRssi(rssi);
            // Read back from the tag, so every check below uses the float the tag stored.
            float currentRssi = this.connection.tag.getRssi();
            // A weak signal that stays unchanged for several readings is treated as link loss
            if (currentRssi > -70.0F) {
                this.connection.linkLossCounter = 0;
            } else if (this.connection.linkLossCounter < 4) {
                if (this.connection.weakRssi != currentRssi) {
                    this.connection.weakRssi = currentRssi;
                    this.connection.linkLossCounter = 0;
                } else {
                    this.connection.linkLossCounter += 1;
                }
            } else {
                // Reached on a weak reading once the counter is 4. For example, -80 first sets
                // weakRssi with the counter at 0, four more -80 readings count 1 to 4, and a sixth
                // weak reading of any value disconnects. -70 itself counts as weak.
                this.connection.bluetoothGatt.disconnect();
                this.connection.linkLossCounter = 0;
            }

            // Keeps the last five distinct non-zero readings, oldest in rssiSample1 and newest in
            // rssiSample5. A zero or a repeat of the newest is not recorded.
            if (currentRssi != 0.0F && currentRssi != this.connection.rssiSample5) {
                // Only a repeat of the newest sample is skipped, so readings -75, -80, -75 are all
                // recorded and shift three older samples out.
                this.connection.rssiSample1 = this.connection.rssiSample2;
                this.connection.rssiSample2 = this.connection.rssiSample3;
                this.connection.rssiSample3 = this.connection.rssiSample4;
                this.connection.rssiSample4 = this.connection.rssiSample5;
                this.connection.rssiSample5 = currentRssi;
            }

            // Runs only for a tag with a non-zero proximity level that is both ready to use and
            // connected.
            if (this.connection.tag.getProximityLevel() != 0 && this.connection.tag.getDeviceState() == DeviceStatus.DEVICE_READY_TO_USE && this.connection.tag.getProximityState() == ProximityStatus.PROXIMITY_DEVICE_CONNECTED) {
                ProximityTagManager.calculateRangeAlarm(this.connection);
            }
        }

    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Cleared again so the alert is off while the tag state is being read.
            this.connection.tag.setProximityAlert(false);

            try {
                // Blocks the callback thread for one second before the read; an interrupt is only
                // printed, and the read still goes ahead.
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            this.connection.readTagState();
            // GATT_READY is sent here at once and again from onCharacteristicRead when the link
            // loss read completes, so receivers can get it twice.
            this.connection.broadcast("com.arditech.findmystuff.ACTION.GATT_READY", this.connection.tag.getAddress());
        } else {
            String statusName;
            // Unlisted codes are logged with their number.
            switch (status) {
                case BluetoothGatt.GATT_SUCCESS:
                    statusName = "GATT_SUCCESS";
                    break;
                case BluetoothGatt.GATT_READ_NOT_PERMITTED:
                    statusName = "GATT_READ_NOT_PERMITTED";
                    break;
                case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                    statusName = "GATT_WRITE_NOT_PERMITTED";
                    break;
                case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
                    statusName = "GATT_INSUFFICIENT_AUTHENTICATION";
                    break;
                case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
                    statusName = "GATT_REQUEST_NOT_SUPPORTED";
                    break;
                case BluetoothGatt.GATT_INVALID_OFFSET:
                    statusName = "GATT_INVALID_OFFSET";
                    break;
                case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
                    statusName = "GATT_INVALID_ATTRIBUTE_LENGTH";
                    break;
                case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
                    statusName = "GATT_INSUFFICIENT_ENCRYPTION";
                    break;
                case BluetoothGatt.GATT_FAILURE:
                    statusName = "GATT_FAILURE";
                    break;
                default:
                    statusName = "Undefined (" + status + ")";
                    break;
            }

            String errorMsg = "onServicesDiscovered received: " + statusName;
            // Logged as a warning under tag BLE; nothing is read or broadcast after a failed
            // discovery.
            Log.w("BLE", errorMsg);
        }

        // RSSI polling starts again after every discovery result, success or failure.
        this.connection.startRssiPolling();
    }
}
