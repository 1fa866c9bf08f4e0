package com.welvadex.teddytag;

final class ScanTimeoutTask implements Runnable {
    final DeviceBleService service;

    ScanTimeoutTask(DeviceBleService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        // Acts only if the scan is still running, meaning the target was not seen in time. It
        // stops the scan, sets the scanned state to 1 and zeroes the alert volume.
        if (service.scanning) {
            service.bluetoothAdapter.stopLeScan(service.scanCallback);

            ((TagData)service.tagList.get(service.tagIndex)).setScannedState(1);
            ((TagData)service.tagList.get(service.tagIndex)).setAlertVolume(0);

            DeviceBleService.clearScanning(service);
        }

    }
}
