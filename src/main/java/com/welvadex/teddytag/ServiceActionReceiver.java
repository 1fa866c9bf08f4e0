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
        // A missing int extra reads as 0, and missing string extras read as null.
        String action = intent.getAction();
        final String data = intent.getStringExtra("com.arditech.findmystuff.EXTRA_DATA");
        final int additionalData = intent.getIntExtra("com.arditech.findmystuff.EXTRA_ADDITIONAL_DATA", 0);
        String moreData = intent.getStringExtra("com.arditech.findmystuff.EXTRA_ADDITIONAL_MORE_DATA");
    }
}
