/*
 * Binder that gives a bound client the DeviceBleService it was built with, through getService.
 */
package com.welvadex.teddytag;

import android.os.Binder;

public final class DeviceBleBinder extends Binder {
    final DeviceBleService service;

    public DeviceBleBinder(DeviceBleService service) {
        super();
        this.service = service;
    }

    final DeviceBleService getService() {
        return this.service;
    }
}
