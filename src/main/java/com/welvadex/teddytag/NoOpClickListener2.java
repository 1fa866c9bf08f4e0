package com.welvadex.teddytag;

import android.content.DialogInterface;

/**
 * Click handler that changes no state.
 */
final class NoOpClickListener2
implements DialogInterface.OnClickListener
{
	final DeviceListActivity activity;

	NoOpClickListener2(DeviceListActivity deviceListActivity)
	{
		activity = deviceListActivity;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int which)
	{

	}
}
