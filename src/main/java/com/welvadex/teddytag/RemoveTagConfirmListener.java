/*
 * Confirm button of the remove-tag dialog. A click hands the stored address to the activity's
 * removeTag, whichever button index is passed.
 */
package com.welvadex.teddytag;

import android.content.DialogInterface;

final class RemoveTagConfirmListener
implements DialogInterface.OnClickListener
{

	private final String address;
	final DeviceListActivity activity;

	/**
	 * The address of the tag to remove is fixed when the dialog is built.
	 */
	RemoveTagConfirmListener(DeviceListActivity deviceListActivity, String address)
	{
		activity = deviceListActivity;
		this.address = address;

	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int which)
	{

		activity.removeTag(address);

	}
}
