/*
 * Launches through the splash with one saved tag and checks the list's first screen: the action
 * bar title, one row carrying the saved name, and a bound BLE service. Host.launch alone, with no
 * idle after it, is enough for the saved tag to be listed.
 */
package com.welvadex.teddytag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Before
    public void setUp() throws Exception {
        Host.setUp(true, true);
    }

    @Test
    public void startShowsTheTagListWithSavedTags() {
        Host.saveTag("Teddy one", "00:11:22:33:44:55");

        ActivityController<DeviceListActivity> controller = Host.launch();
        DeviceListActivity list = controller.get();

        assertEquals("Tags", list.getActionBar().getTitle().toString());
        assertEquals(1, list.tagListView.getChildCount());
        assertEquals("Teddy one", ((TextView) list.tagListView.getChildAt(0).findViewById(R.id.tag_name)).getText().toString());
        assertTrue(list.bleService != null);
    }
}
