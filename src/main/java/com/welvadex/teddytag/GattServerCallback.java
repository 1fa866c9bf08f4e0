/*
 * Answers write requests that tags send to the phone's GATT server and turns them into app
 * actions. Each write is acknowledged if asked, matched to its tag's ProximityTagManager and
 * parsed as a base-16 number. A value of 3 asks for sleep mode. Any other value, for remote type
 * 0, clears a pending map load or incoming call flag, or else drives the find-me alarm. A server
 * service added with success starts the monitor and asks all tags to connect.
 */
package com.welvadex.teddytag;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;

final class GattServerCallback extends BluetoothGattServerCallback {
    final DeviceBleService service;

    GattServerCallback(DeviceBleService service) {
        super();
        this.service = service;
    }

    @Override
    public final void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
    }

    @Override
    public final void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
                                                   BluetoothGattCharacteristic characteristic,
                                                   boolean prepareWrite,
                                                   boolean responseNeeded,
                                                   int offset,
                                                   byte[] value) {
        // A write request waits for this answer.
        if (responseNeeded) {
            // Echoes the written bytes back with GATT_SUCCESS at the same offset.
            this.service.gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
        }

        ProximityTagManager connection = DeviceBleService.getTagByDevice(this.service, device);
        TagData tagData = connection.getTag();
        // Parsed from the value's hex text, so a one-byte write whose hex text is 03 gives 3.
        int tagCallValue = Integer.parseInt(HexUtils.bytesToHex(value), 16);
        if (tagCallValue == 3) {
            DeviceBleService.broadcastUpdate(this.service, "com.arditech.findmystuff.ACTION_ACTIVATE_SLEEP_MODE", connection.getTag().getAddress());
        } else {
            switch (tagData.getRemoteType()) {
                case 0:
                    // Only the first set flag acts on each write: with map load and incoming call
                    // both set, the first write clears map load, the second clears incoming call,
                    // and only a third reaches the alarm branches.
                    if (tagData.isMapLoad()) {
                        tagData.setMapLoad(false);
                    } else if (tagData.isIncomingCall()) {
                        tagData.setIncomingCall(false);
                    } else if (tagData.isProximityAlert()) {
                        // Mode 1 takes precedence over the find-me toggle: it stops the ringtone
                        // and zeroes mode, find-me state and flag.
                        if (tagData.getAlarmMode() == 1) {
                            connection.stopRingtone();
                            tagData.setAlarmMode(0);
                            tagData.setFindMeState(0);
                            tagData.setFindTagFlag(0);
                        } else if (tagData.getFindMeState() == 0) {
                            tagData.setFindMeState(1);
                            connection.playRingtone();
                            tagData.setFindTagFlag(1);
                        } else if (tagData.getFindMeState() == 1) {
                            connection.stopRingtone();
                            tagData.setFindMeState(0);
                            byte[] value1 = new byte[1];
                            connection.writeCharacteristic(GattUuids.immediateAlertUuid, GattUuids.alertLevelUuid, value1);
                            tagData.setFindTagFlag(0);
                        }

                        // Sent after any branch above, including when findMeState is neither 0 nor
                        // 1 and nothing changed.
                        DeviceBleService.broadcastUpdate(this.service, "com.arditech.findmystuff.ACTION_GATT_FIND_ME", connection.getTag().getAddress());
                    }
                    break;
                default:
                    return;
            }
        }
    }

    @Override
    public final void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
    }

    @Override
    public final void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
    }

    @Override
    public final void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean prepareWrite, boolean responseNeeded, int offset, byte[] value) {
    }

    @Override
    public final void onServiceAdded(int status, BluetoothGattService gattService) {
        // Only a service that was added starts the monitor and asks every tag to connect.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            this.service.startMonitor();
            this.service.sendAction("com.arditech.findmystuff.ACTION_GATT_CONNECT_ALL_TAG");
        }

    }
}
