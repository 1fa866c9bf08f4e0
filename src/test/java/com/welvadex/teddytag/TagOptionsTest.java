/*
 * Drives the options dialog of one saved, connected tag: opening it from the row's symbol or
 * settings button, renaming, changing the symbol, picking a ringtone, removing the tag and
 * answering a sleep request. Each test starts from setUp's launched list with the tag seen and
 * connected, and keeps the ProximityTagManager that Host.connect returns. Results are read back
 * from three places: the row views, the shared DeviceDbAdapter store and Host.manager for the
 * address.
 */
package com.welvadex.teddytag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TagOptionsTest {
    private static final String ADDR = "00:11:22:33:44:55";
    private ActivityController<DeviceListActivity> controller;
    private DeviceListActivity list;
    private ProximityTagManager manager;

    @Before
    public void setUp() throws Exception {
        Host.setUp(true, true);
        Host.saveTag("Teddy one", ADDR);
        controller = Host.launch();
        list = controller.get();
        Host.seeSavedTag("Teddy one", ADDR);
        manager = Host.connect(ADDR);
    }

    @Test
    public void readyTagOpensOptionsAndDroppedTagClosesThem() {
        AlertDialog first = open(R.id.img_tag);
        assertTrue(first.isShowing());
        first.dismiss();
        AlertDialog options = open(R.id.btn_setting);
        // Reopening after dismiss builds a new dialog, this time from the settings button.
        assertTrue(options != first && options.isShowing());

        // Dropping the connection closes the open options, and a later tap shows nothing new: the
        // latest dialog stays the same closed one.
        Host.drop(ADDR);
        assertFalse(options.isShowing());
        assertSame(options, open(R.id.btn_setting));
        assertFalse(options.isShowing());
    }

    @Test
    public void symbolAndNameShowOnRowAndSurviveRestart() {
        AlertDialog options = open(R.id.img_tag);
        ((EditText) options.findViewById(R.id.edit_tag_name)).setText("Teddy two");
        // The positive button applies the name to both the row and the store.
        options.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(0);
        assertEquals("Teddy two", ((TextView) row().findViewById(R.id.tag_name)).getText().toString());
        assertEquals("Teddy two", stored().get(0).getName());

        int[] buttons = {R.id.btn_symbol_1, R.id.btn_symbol_2, R.id.btn_symbol_3, R.id.btn_symbol_4, R.id.btn_symbol_5};
        int[] images = {R.drawable.teddy_blue_large, R.drawable.teddy_orange_large, R.drawable.phone_symbol_large,
            R.drawable.backpack_symbol_large, R.drawable.male_symbol_large};
        options = open(R.id.img_tag);
        // Each of the five buttons is pressed once, ending on symbol 3, so the relaunch below
        // expects the phone image; symbol n uses buttons[n - 1] and images[n - 1].
        for (int symbol : new int[]{2, 1, 4, 5, 3}) {
            options.findViewById(buttons[symbol - 1]).performClick();
            Host.idle(0);
            assertEquals(images[symbol - 1], image(R.id.img_tag));
            assertEquals(symbol, stored().get(0).getTagSymbol());
        }

        controller.pause().stop().destroy();
        assertFalse(options.isShowing());
        list = Host.launch().get();
        // After relaunch the row shows the disabled variant of symbol 3, while the name keeps its
        // edit.
        assertEquals(R.drawable.phone_symbol_disabled, image(R.id.img_tag));
        assertEquals("Teddy two", ((TextView) row().findViewById(R.id.tag_name)).getText().toString());
    }

    @Test
    public void pickedRingtoneIsStoredAndLoadedAndEmptyPickChangesNothing() {
        open(R.id.img_tag).findViewById(R.id.btn_ringtone).performClick();
        Intent picker = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        String before = manager.getTag().getRingtoneUri();

        // A result intent with no picked URI leaves the ringtone unchanged in both the manager and
        // the store.
        shadowOf(list).receiveResult(picker, Activity.RESULT_OK, new Intent());
        assertEquals(before, manager.getTag().getRingtoneUri());
        assertEquals(before, stored().get(0).getRingtoneUri());

        Uri alarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        // Registers a 1000 ms duration for the alarm URI so the shadow media player can load it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), alarm),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf(list).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, alarm));
        assertEquals(alarm.toString(), stored().get(0).getRingtoneUri());
        // The picked URI is stored as text and loaded into the manager's ringtone.
        assertEquals(alarm, Host.manager(ADDR).ringtone.getUri());
    }

    @Test
    public void removeAsksAndOnlyYesTakesTheTagOff() {
        open(R.id.img_tag).findViewById(R.id.btn_remove_tag).performClick();
        Host.idle(0);
        assertTrue(stored().isEmpty());
        // Answering No keeps the tag listed and its manager registered.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle(0);
        assertEquals(1, list.tags.size());
        assertNotNull(Host.manager(ADDR));

        open(R.id.btn_setting).findViewById(R.id.btn_remove_tag).performClick();
        Host.idle(0);
        // Yes, when reached from the settings button, removes the tag from the list, the rows and
        // the managers.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(0);
        assertEquals(0, list.tags.size());
        assertEquals(0, list.tagListView.getChildCount());
        assertNull(Host.manager(ADDR));
    }

    @Test
    public void sleepRequestAsksAndOnlyYesPutsTheTagToSleep() {
        AlertDialog ask = requestSleep();
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // 1.5 s of idle time gives a declined request room to act; the same manager, the stored
        // tag and a non-sleep signal bar must all remain.
        Host.idle(1500);
        assertSame(manager, Host.manager(ADDR));
        assertEquals(1, stored().size());
        assertTrue(image(R.id.signal_strength_bar) != R.drawable.signal_bar_sleep);

        requestSleep().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(0);
        assertNull(Host.manager(ADDR));
        assertTrue(stored().isEmpty());
        Host.drop(ADDR); // the tag goes to sleep
        // Once the tag drops after Yes, the row's signal bar switches to the sleep image within
        // 1.5 s.
        Host.idle(1500);
        assertEquals(R.drawable.signal_bar_sleep, image(R.id.signal_strength_bar));
    }

    private AlertDialog requestSleep() {
        // A write of value 3 to the alert level characteristic is the sleep request; the helper
        // returns the sleep_mode question it raises.
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(GattUuids.alertLevelUuid, 4, 16);
        shadowOf(Host.service.gattServer).notifyOnCharacteristicWriteRequest(Host.adapter().getRemoteDevice(ADDR), 1,
                characteristic, false, false, 0, new byte[]{3});
        Host.idle(0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        assertEquals(list.getString(R.string.sleep_mode), shadowOf(ask).getTitle().toString());
        return ask;
    }

    /**
     * Clicks a view in the first row, lets posted work run and returns the latest dialog, which
     * may be an older one if the click raised none.
     */
    private AlertDialog open(int button) {
        row().findViewById(button).performClick();
        Host.idle(0);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private View row() {
        return list.tagListView.getChildAt(0);
    }

    /**
     * Returns the drawable resource id that the row's image view was created from.
     */
    private int image(int id) {
        return shadowOf(((ImageView) row().findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static List<TagData> stored() {
        return DeviceDbAdapter.getInstance().loadTags();
    }
}
