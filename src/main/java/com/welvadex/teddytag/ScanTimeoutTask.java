package com.welvadex.teddytag;

final class ScanTimeoutTask implements Runnable {
    final DeviceBleService service;

    ScanTimeoutTask(DeviceBleService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        // Acts only if the scan is still running, meaning the target was not seen in time. It
        // stops the scan, sets the loss counter to 1 and zeroes the alert volume.
        if (service.scanning) {
            String message = "Tag# " + service.targetTagNumber + " is not found";
            service.bluetoothAdapter.stopLeScan(service.leScanCallback);

            ((TagData)service.tags.get(service.currentTagIndex)).setLossCounter(1);
            ((TagData)service.tags.get(service.currentTagIndex)).setAlertVolume(0);

            DeviceBleService.access$800(service);
        }

    }
}
