package com.welvadex.teddytag;

final class RssiPollTask implements Runnable {
    final ProximityTagManager connection;

    RssiPollTask(ProximityTagManager connection) {
        this.connection = connection;
    }

    @Override
    public final void run() {
        // Reads RSSI and schedules the next poll only while GATT, the adapter and a non-zero
        // connectStatus all exist; otherwise the fallback runs.
        if (this.connection.bluetoothGatt != null && this.connection.bluetoothAdapter != null && this.connection.connectStatus != 0) {
            this.connection.bluetoothGatt.readRemoteRssi();
            this.connection.scheduleRssiPoll(this.connection.rssiPolling);
        } else {
            ProximityTagManager.clearRssiPolling(this.connection);
        }
    }
}
