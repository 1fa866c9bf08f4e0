package com.welvadex.teddytag;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Singleton around tags_table, where rows are keyed by address. open() must run before any other
 * method, because database stays null until then.
 */
public final class DeviceDbAdapter {

	private static DeviceDbAdapter instance;

	private final String logTag = "DeviceDbAdapter";

	private TagDatabaseHelper dbHelper;

	private SQLiteDatabase database;

	private DeviceBleService service;

	private String[] columns = {
		"id", "name", "address", "latitude", "longitude", 
		"marker_latitude", "marker_longitude", "incoming_call",
		"proximity", "volume", "map_location", "tag_symbol", 
		"custom_symbol", "buzzer", "map_load", "ringtone_uri",
		"sleep", "timestamp"
	};

	/**
	 * Public, so other instances can exist beside getInstance's one. Each of them needs its own
	 * open().
	 */
	public DeviceDbAdapter(){}

	public static synchronized DeviceDbAdapter getInstance() {

		if (instance == null) {
			instance = new DeviceDbAdapter();
		}

		return instance;
	}

	/**
	 * The helper is built once and its first context is kept. Later calls only fetch the writable
	 * database again.
	 */
	public final void open(Context context) {
		if (dbHelper == null)
			dbHelper = new TagDatabaseHelper(context);

		database = dbHelper.getWritableDatabase();
	}

	public final void setService(DeviceBleService service) {
		this.service = service;
	}

	// Insert a new tag or update an existing one
	public final void saveTag(TagData tag) {

		String[] whereClauseArgs = new String[] { tag.getAddress() };

		// Check if this tag address is already exist in the database
		boolean exist = false;
		// Only the row count is used. No column values are read here.
		Cursor cursor = database.query("tags_table", columns, "address = ?", whereClauseArgs, null, null, null);

		if (cursor.getCount() > 0) {
			exist = true;
			cursor.close();
		} else {
			exist = false;
			cursor.close();
		}

		if (exist) {

			// Update tag row
			updateTag(tag);

		} else {

			ContentValues values = new ContentValues();
			values.put("name", tag.getName());
			values.put("address", tag.getAddress());
			// The columns proximity, volume, buzzer and sleep hold the proximity level, the alert
			// level, the no-buzzer flag and the sleep state.
			// loadTags and updateTag must keep this same mapping.
			values.put("proximity", tag.getProximityLevel());
			values.put("volume", tag.getAlertLevel());
			values.put("tag_symbol", tag.getTagSymbol());
			values.put("custom_symbol", tag.getCustomSymbol());
			values.put("buzzer", tag.getNoBuzzer());
			values.put("ringtone_uri", tag.getRingtoneUri());
			values.put("sleep", tag.getSleepState());
			values.put("timestamp", tag.getTimestamp());

			// Save Tag once in the database
			database.insert("tags_table", null, values);
		}

		// Set database state to 1
		tag.setDatabaseState(1);
	}

	/**
	 * Returns all saved tags. Only stored fields come from the row; runtime state is reset to
	 * fixed defaults.
	 */
	public final ArrayList loadTags() {

		ArrayList tags = new ArrayList();

		// Get all saved Tags
		Cursor cursor = database.query("tags_table", columns, null, null, null,
			null, null);

		if (cursor.getCount() > 0) {
			try {
				// Get list of tags
				cursor.moveToFirst();
				while (cursor.isAfterLast() == false) {
					TagData tag = new TagData();
					tag
					.setName(cursor.getString(cursor.getColumnIndex("name")));
					tag.setAddress(cursor.getString(cursor
							.getColumnIndex("address")));
					tag.setProximityLevel(cursor.getInt(cursor
							.getColumnIndex("proximity")));
					tag.setAlertLevel(cursor.getInt(cursor
							.getColumnIndex("volume")));
					tag.setTagSymbol(cursor.getInt(cursor
							.getColumnIndex("tag_symbol")));
					tag.setCustomSymbol(cursor.getString(cursor
							.getColumnIndex("custom_symbol")));		
					tag
					.setRingtoneUri(cursor.getString(cursor
							.getColumnIndex("ringtone_uri")));
					tag.setSleepState(cursor.getInt(cursor
							.getColumnIndex("sleep")));
					tag.setTimestamp(cursor.getString(cursor
							.getColumnIndex("timestamp")));

					// Declare default Local Tag State
					tag.setProximityState(ProximityStatus.PROXIMITY_DEVICE_READY);
					tag.setDeviceState(DeviceStatus.DEVICE_READY_TO_CONNECT);
					tag.setDatabaseState(1);
					tag.setRangeState(0);
					tag.setScannedState(0);

					tag.setFindMeState(0);

					tag.setBatteryLevel(0);
					tag.setSleep(false);
					tag.setAlarmMode(0);
					tag.setAlertVolume(1);

					// The no-buzzer flag is read back from the buzzer column.
					tag.setNoBuzzer(cursor.getInt(cursor.getColumnIndex("buzzer")));
					tag.setRssi(0);

					// Check if tag name contains "_A"
					if (tag.getName().indexOf("_A") >= 0) {
						tag.setMapLoad(true);
						tag.setIncomingCall(true);
					} else {
						tag.setMapLoad(false);
						tag.setIncomingCall(false);
					}

					tag.setProximityAlert(false);

					// Clear last value
					tag.clearLastValue();

					// Convert saved proximity level
					switch (cursor.getInt(cursor.getColumnIndex("proximity"))) {
					case 0:
						tag.setRssiThreshold(0);
						break;

					case 1:
						tag.setRssiThreshold(-90);
						break;

					case 2:

						tag.setRssiThreshold(-90);
						break;
					case 3:

						tag.setRssiThreshold(-75);
						break;
					default:

						break;
					}

					tags.add(tag);
					cursor.moveToNext();
				}
			} finally {
				cursor.close();
			}
		} else {
			cursor.close();
		}

		return tags;
	}

	// Update Tag
	public final void updateTag(TagData tag) {
		String[] whereClauseArgs = new String[] {
			tag.getAddress()
		};
		ContentValues values = new ContentValues();
		values.put("name", tag.getName());
		values.put("proximity", tag.getProximityLevel());
		values.put("volume", tag.getAlertLevel());
		values.put("tag_symbol", tag.getTagSymbol());
		values.put("custom_symbol", tag.getCustomSymbol());
		values.put("buzzer", tag.getNoBuzzer());
		values.put("ringtone_uri", tag.getRingtoneUri());
		values.put("sleep", tag.getSleepState());
		values.put("timestamp", tag.getTimestamp());
		// Matches by address. The address is not rewritten, and an address with no row changes
		// nothing.
		database.update("tags_table", values,
			"address = ?", whereClauseArgs);

	}

	// Remove Tag from database
	public final void deleteTag(TagData tag) {
		String[] whereClauseArgs = new String[] {
			tag.getAddress()
		};
		// Removes every row with this address.
		database.delete("tags_table", "address = ?", whereClauseArgs);
	}

}
