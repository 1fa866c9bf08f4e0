/*
 * Runs one monitoring pass for a tag connection. Connection duration, connection failure, ringtone
 * and find-me checks always run. Incoming-call and tag-status checks run only for a tag in
 * DEVICE_READY_TO_USE. The pass ends by handing the current monitoring flag to setMonitoring.
 */
package com.welvadex.teddytag;

final class PeriodicUpdateTask implements Runnable {
    final ProximityTagManager connection;

    PeriodicUpdateTask(ProximityTagManager connection) {
        this.connection = connection;
    }

    @Override
    public final void run() {
        // Does nothing unless monitoring is on and both the GATT and the tag are set.
        if (this.connection.monitoring && this.connection.bluetoothGatt != null && this.connection.tag != null) {
            ProximityTagManager.monitorConnectionDuration(this.connection);
            ProximityTagManager.monitorConnectionFailure(this.connection);
            ProximityTagManager.monitorPlayRingtone(this.connection);
            ProximityTagManager.monitorFindMeAlert(this.connection);
            // The GATT handle is checked again after the four calls above, before the ready-only
            // checks run.
            if (this.connection.bluetoothGatt != null && this.connection.tag.getDeviceState() == DeviceStatus.DEVICE_READY_TO_USE) {
                ProximityTagManager.monitorIncomingCall(this.connection);
                ProximityTagManager.monitorTagStatus(this.connection);
            }

            this.connection.setMonitoring(this.connection.monitoring);
        }
    }
}
