/*
 * Reacts to tag broadcasts for the list screen. It finds the tag named by the address extra and
 * then acts by broadcast action: it raises notifications, redraws that tag's row, changes the
 * tag's symbol or name, opens the sleep or removal dialog, stores a timeout or stops a ringtone. A
 * broadcast with no address, or with an action not listed here, changes nothing.
 */
package com.welvadex.teddytag;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Date;

final class DeviceUpdateReceiver
extends BroadcastReceiver
{
	final DeviceListActivity activity;

	DeviceUpdateReceiver(DeviceListActivity deviceListActivity)
	{
		super();
		activity = deviceListActivity;
	}

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// The address picks the tag. The integer extra defaults to 0 and serves as the symbol for
		// the symbol action and as the timeout for the data action.
		String address = intent.getStringExtra("com.arditech.findmystuff.EXTRA_DATA");
		int additionalData = intent.getIntExtra("com.arditech.findmystuff.EXTRA_ADDITIONAL_DATA", 0);

		Integer tagIndex = null;
		TagData tag = null;

		if (address != null)
		{
			tagIndex = activity.findTagIndex(address);
			tag = (TagData) activity.tags.get(tagIndex);
		}

		// 12-hour time with an AM/PM marker, such as 03:07 PM, used as the prefix of each
		// notification.
		String time = new SimpleDateFormat("hh:mm a").format(new Date());

		if ((tag != null) && (tagIndex != null))
		{
			if ("com.arditech.findmystuff.ACTION_GATT_PROXIMITY_ALARM_OFF".equals(action))
			{

				// Proximity Alarm Off
				// Refresh tag list
				activity.updateLinkLossProgress(tagIndex);
				activity.updateFindTagButton(tagIndex);

			} else if ("com.arditech.findmystuff.ACTION_GATT_PROXIMITY_ALARM_ON".equals(action))
			{
				// Proximity Alarm On
				// Display Alert
				activity.showNotification("Proximity Alert", time + "  Tag #" + tag.getName() + " is out of range.");

				// Find tag flag 1 marks the alarm as raised. GATT_READY in GattEventReceiver resets it
				// to 0.
				tag.setFindTagFlag(1);
				// Refresh tag list
				activity.updateLinkLossProgress(tagIndex);
				activity.updateFindTagButton(tagIndex);

			}
			else if ("com.arditech.findmystuff.ACTION_GATT_FIND_ME".equals(action))
			{
				// Find Me
				if (tag.getFindMeState() == 1) {

					// Display Alert
					activity.showNotification("Find my phone/tablet", time + "   " + tag.getName() + " is calling. ");
				}

				// Refresh tag list
				activity.updateFindTagButton(tagIndex);
			}
			else if ("com.arditech.findmystuff.ACTION_TAG_SYMBOL_CHANGED".equals(action))
			{
				activity.setTagSymbol(tagIndex, additionalData);
			}
			else if ("com.arditech.findmystuff.ACTION_CHANGE_TAG_NAME".equals(action))
			{
				// Passes the name the tag already holds, so the row shows the tag's current name.
				activity.setTagName(tagIndex, tag.getName());
			}
			else if ("com.arditech.findmystuff.ACTION_ACTIVATE_SLEEP_MODE".equals(action))
			{
				activity.showSleepModeDialog(address, tag);
				// Set after the call, so showSleepModeDialog still sees the previous sleep state.
				tag.setSleepState(1);
			} else if ("com.arditech.findmystuff.ACTION_REMOVE_TAG".equals(action)) {

				// Remove Tag from list
				activity.showRemoveTagDialog(tag.getAddress(), tag.getName());

			} 
			else if ("com.arditech.findmystuff.ACTION_DATA_AVAILABLE".equals(action))
			{
				tag.setTimeout(additionalData);
			}
			else if ("com.arditech.findmystuff.ACTION_STOP_RINGTONE".equals(action))
			{
				// Needs a bound service: the tag is reset by its address first, and then its find
				// button is redrawn.
				activity.bleService.resetTagByAddress(address);
				activity.updateFindTagButton(tagIndex);
			}

		}

	}

}
