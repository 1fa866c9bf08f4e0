package com.welvadex.teddytag;

import android.content.DialogInterface;

final class RemoveTagClickListener
implements DialogInterface.OnClickListener
{

	private final String pendingName;
	final DeviceListActivity activity;

	/**
	 * The name is fixed when the dialog is built, so a later rename does not change what is
	 * confirmed.
	 */
	RemoveTagClickListener(DeviceListActivity deviceListActivity, String name)
	{
		activity = deviceListActivity;
		pendingName = name;

	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int which)
	{

		activity.removeTag(pendingName);

	}
}
