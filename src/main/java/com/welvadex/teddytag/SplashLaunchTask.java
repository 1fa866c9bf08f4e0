/*
 * Leaves the splash screen: starts DeviceListActivity without a transition animation, then
 * finishes the splash activity so Back does not return to it.
 */
package com.welvadex.teddytag;

import android.content.Intent;

final class SplashLaunchTask implements Runnable {
    final SplashScreenActivity activity;

    SplashLaunchTask(SplashScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        Intent deviceListIntent = new Intent(this.activity, DeviceListActivity.class);
        deviceListIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        this.activity.startActivity(deviceListIntent);
        this.activity.finish();
    }
}
