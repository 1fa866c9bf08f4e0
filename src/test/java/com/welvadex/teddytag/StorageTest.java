/*
 * Checks that tags written through DeviceDbAdapter are read back with every field after a
 * relaunch. It also checks that updates and deletes find rows by address, and that a schema
 * upgrade empties the store. Values are checked both through the adapter and by a raw query on
 * tags_table.
 */
package com.welvadex.teddytag;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    static final String A = "00:11:22:33:44:55", B = "00:11:22:33:44:66";

    static TagData tag(String address, String name, int symbol, int proximityLevel, int noBuzzer) {
        TagData tag = new TagData();
        tag.setAddress(address);
        tag.setName(name);
        tag.setTagSymbol(symbol);
        tag.setProximityLevel(proximityLevel);
        tag.setNoBuzzer(noBuzzer);
        tag.setAlertLevel(2);
        tag.setRingtoneUri("content://media/ringtone/" + symbol);
        tag.setSleepState(1);
        return tag;
    }

    static List<TagData> reload() {
        // Uses a new adapter rather than the shared instance, so the list comes from a fresh load
        // of the store.
        DeviceDbAdapter store = new DeviceDbAdapter();
        store.open(RuntimeEnvironment.getApplication());
        return store.loadTags();
    }

    @Test
    public void savedTagsComeBackAfterRestartAndChangeByAddress() throws Exception {
        Host.setUp(true, true);
        DeviceDbAdapter.getInstance().open(RuntimeEnvironment.getApplication());
        DeviceDbAdapter.getInstance().saveTag(tag(A, "Teddy one", 4, 3, 1));
        Host.saveTag("Teddy two", B);
        List<TagData> tags = Host.launch().get().tags;
        TagData a = tags.get(0);
        assertEquals(2, tags.size());
        assertEquals("Teddy one", a.getName());
        assertEquals(4, a.getTagSymbol());
        assertEquals("content://media/ringtone/4", a.getRingtoneUri());
        assertEquals(1, a.getSleepState());
        assertEquals(2, a.getAlertLevel());
        assertEquals(1, a.getNoBuzzer());
        assertEquals(1, a.getDatabaseState());
        assertEquals(3, a.getProximityLevel());
        // The threshold follows the proximity level: level 3 loads as -75, the tag saved through
        // Host loads as -90, and level 0 after the update loads as 0.
        assertEquals(-75, a.getRssiThreshold());
        assertEquals(-90, tags.get(1).getRssiThreshold());
        Cursor row = new TagDatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("select proximity, volume, buzzer, sleep from tags_table where address = ?", new String[]{A});
        row.moveToFirst();
        // tag(A, "Teddy one", 4, 3, 1) is stored as proximity 3, volume 2 from the alert level,
        // buzzer 1 from noBuzzer and sleep 1.
        assertArrayEquals(new int[]{3, 2, 1, 1}, new int[]{row.getInt(0), row.getInt(1), row.getInt(2), row.getInt(3)});
        row.close();

        DeviceDbAdapter.getInstance().updateTag(tag(A, "Teddy new", 5, 0, 0));
        // Only B's address is filled in, so the row is matched by address alone.
        DeviceDbAdapter.getInstance().deleteTag(tag(B, null, 0, 0, 0));
        tags = reload();
        assertEquals(1, tags.size());
        a = tags.get(0);
        assertEquals("Teddy new", a.getName());
        assertEquals(5, a.getTagSymbol());
        assertEquals(0, a.getRssiThreshold());
        assertEquals(0, a.getNoBuzzer());
    }

    @Test
    public void upgradeDropsTheStoredTags() {
        DeviceDbAdapter store = new DeviceDbAdapter();
        store.open(RuntimeEnvironment.getApplication());
        store.saveTag(tag(A, "Teddy one", 1, 1, 0));
        TagDatabaseHelper helper = new TagDatabaseHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();
        // Moving from version 4 to 5 leaves no saved tag.
        helper.onUpgrade(db, 4, 5);
        assertTrue(reload().isEmpty());
    }
}
