/*
 * Checks the Bluetooth adapter state for the service. With the adapter on, it opens the GATT
 * server if there is none and monitors tag connections. With it off, it closes any open server. In
 * both cases it then resets tag states and restarts the monitor.
 */
package com.welvadex.teddytag;

final class BluetoothStateTask implements Runnable {
    final DeviceBleService service;

    BluetoothStateTask(DeviceBleService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        if (this.service.bluetoothAdapter.isEnabled()) {
            if (this.service.gattServer == null) {
                this.service.openGattServer();
            }

            DeviceBleService.monitorTagConnections(this.service);
        } else if (this.service.gattServer != null) {
            this.service.closeGattServer();
        }

        DeviceBleService.resetTagStates(this.service);
        this.service.startMonitor();
    }
}
