/*
 * Confirm button of the sleep mode dialog. Address and tag are fixed at construction, and a click
 * drops the tag from both the BLE service and the tag store: the service gets the address and the
 * store gets the record.
 */
package com.welvadex.teddytag;

import android.content.DialogInterface;

final class SleepModeConfirmListener implements DialogInterface.OnClickListener 
{
	private final String deviceAddress;
	private final TagData tag;
	final DeviceListActivity activity;

	SleepModeConfirmListener(DeviceListActivity activity, String deviceAddress, TagData tag) 
	{
		this.activity = activity;
		this.deviceAddress = deviceAddress;
		this.tag = tag;
	}

	/**
	 * Removes the tag from the service by address before deleting its stored record.
	 */
	@Override
	public final void onClick(DialogInterface dialog, int whichButton) 
	{
		this.activity.bleService.removeTag(this.deviceAddress);
		this.activity.tagStore.deleteTag(this.tag);
	}
}
