package com.welvadex.teddytag;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Tag-specific actions act on the matched tag. Lock, unlock and stop-scan are handled only when no
 * tag matched.
 */
final class GattEventReceiver
extends BroadcastReceiver
{
	final DeviceListActivity activity;

	GattEventReceiver(DeviceListActivity deviceListActivity)
	{
		super();
		activity = deviceListActivity;
	}

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		String address = intent.getStringExtra("com.arditech.findmystuff.EXTRA_DATA");
		Integer tagIndex = null;
		TagData tag = null;

		if (address != null)
		{
			tagIndex = activity.findTagIndex(address);
			tag = (tagIndex == null) ? null : (TagData) activity.tags.get(tagIndex);
		}

		// Intents without a matching tag return here after these checks.
		if ((tag == null) || (tagIndex == null))
		{
			if ("com.arditech.findmystuff.ACTION_GATT_LOCK_CONNECTION".equals(action))
			{
				int j = 0;
				// Go through all tag rows
				while (j < activity.tags.size())
				{
					// Rows whose tag has database state 1, the value set by saveTag and loadTags, are
					// left unchanged.
					if (((TagData) activity.tags.get(j)).getDatabaseState() != 1)
					{
						// Get listview index x
						View connectButton = activity.getRowView(j).findViewById(R.id.btn_connect_tag);						

						// Disable connect button
						connectButton.setBackgroundResource(R.drawable.add_tag_disabled);
					}

					j+=1;
				}	

			} else if ("com.arditech.findmystuff.ACTION_GATT_UNLOCK_CONNECTION".equals(action)) {

				int j = 0;
				// Go through all tag rows
				while (j < activity.tags.size())
				{
					if (((TagData) activity.tags.get(j))
							.getDatabaseState() != 1) {

						// Get listview index x
						View connectButton = activity.getRowView(j).findViewById(R.id.btn_connect_tag);						
						// Enable connect button
						connectButton.setBackgroundResource(R.drawable.add_tag_btn_selector);
						// Unlock restores clickability. Lock above only changes the background.
						connectButton.setClickable(true);

					}

					j+=1;
				}	
			} 

			else if ("com.arditech.findmystuff.ACTION_GATT_STOP_SCAN".equals(action)) {

				if (activity.isScanning)
				{
					// isScanning is not cleared here.
					activity.bluetoothAdapter.stopLeScan(activity.leScanCallback);
				}
			}

			return;
		}

		if ("com.arditech.findmystuff.ACTION_GATT_CONNECTING".equals(action))
		{
			// Connecting...
			tag.setSleepState(0);

			// Refresh tag list
			activity.updateLinkLossProgress(tagIndex);  
			activity.updateFindTagButton(tagIndex);

		}
		else if ("com.arditech.findmystuff.ACTION_GATT_DISCONNECTED".equals(action))
		{

			// Disconnected
			activity.bleService.unlockConnection();
			// Reset before disableTagView, so it sees range and scanned state as 0.
			tag.setRangeState(0);
			tag.setScannedState(0);

			// Refresh tag list
			activity.updateLinkLossProgress(tagIndex);

			// Link Loss Alert
			activity.disableTagView(tagIndex, tag);

			String time = new SimpleDateFormat("hh:mm a").format(new Date());
			// Display Alert
			activity.showNotification("Tag Disconnected", time + "   " + tag.getName() + " disconnected. ");							

		}
		else if (!BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action))
		{
			// Bond-state changes fall through with no handling.
			if ("com.arditech.findmystuff.ACTION_GATT_SERVICES_DISCOVERED".equals(action))
			{
				// Set device status
				tag.setDeviceState(DeviceStatus.DEVICE_SERVICE_DISCOVERED);

			}
			else if ("com.arditech.findmystuff.ACTION.GATT_READY".equals(action))
			{

				// Ready to enable proximity features...

				tag.setDeviceState(DeviceStatus.DEVICE_READY_TO_USE);

				// Set battery level loaded 
				tag.setBatteryLevel(1);

				// Reset find tag flag
				tag.setFindTagFlag(0);
				// Battery level 1 marks the battery as loaded. Find tag flag and sleep state start from
				// 0 on each ready event.
				tag.setSleepState(0);

				activity.setTagSymbol(tagIndex, tag.getTagSymbol());
				activity.updateLinkLossProgress(tagIndex);  
				activity.updateFindTagButton(tagIndex);

				// A tag with proximity alert set is disconnected as soon as it becomes ready.
				if (tag.isProximityAlert())
				{
					activity.bleService.unlockConnection();
				}

			} else if ("com.arditech.findmystuff.ACTION_GATT_CONNECT_TAG".equals(action)) {

				try {

					int j = 0;

					while (j < activity.tags.size())
					{
						if (((TagData) activity.tags.get(j)).getDatabaseState() != 1)
						{
							// Get listview index x
							View connectButton = activity.getRowView(j).findViewById(R.id.btn_connect_tag);						
							// Disable all connect buttons
							connectButton.setBackgroundResource(R.drawable.add_tag_disabled);
							connectButton.setClickable(false);
						}

						j+=1;
					}	

					// Start connection here
					activity.bleService.updateTag(tag);
					// updateTag must come first so lockConnection has a tag. Any exception from
					// the button loop or the connection is swallowed.
					activity.bleService.lockConnection();	
				}
				catch (Exception e)
				{
					// Ignore connection errors
				}
			}
		}
	}

}
