/*
 * Prints the title, marked " (scanning)" when the list's isScanning flag is set, then one line per
 * row and the row count; it asserts nothing.
 */
package com.welvadex.teddytag;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, from the launcher and prints the tag list screen. Run
 * by the README's start command; left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStarter {
    @Test
    public void start() throws Exception {
        Host.setUp(true, true);
        DeviceListActivity list = Host.launch().get();
        // The printout shows the list as it stands 1500 ms after launch.
        Host.idle(1500);
        System.out.println("== " + list.getActionBar().getTitle() + (list.isScanning ? " (scanning)" : ""));
        for (int i = 0; i < list.tagListView.getChildCount(); i++) {
            System.out.println("- " + ((TextView) list.tagListView.getChildAt(i).findViewById(R.id.tag_name)).getText());
        }
        System.out.println(list.tagListView.getChildCount() + " tags listed");
    }
}
