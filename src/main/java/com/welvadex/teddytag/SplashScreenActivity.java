package com.welvadex.teddytag;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

/**
 * The launcher: shows the splash view, then hands over to the tag list.
 */
public final class SplashScreenActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);
        // A Handler built with no arguments posts to this thread's looper, the main one;
        // Host.launch idles exactly these 1500 ms.
        new Handler().postDelayed(new SplashLaunchTask(this), 1500);
    }
}
