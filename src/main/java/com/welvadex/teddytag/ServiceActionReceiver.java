/*
 * Broadcast receiver tied to a DeviceBleService; onReceive has an empty body, so every intent it
 * receives is ignored.
 */
package com.welvadex.teddytag;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ServiceActionReceiver extends BroadcastReceiver {
    final DeviceBleService service;

    ServiceActionReceiver(DeviceBleService service) {
        super();
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
    }
}
