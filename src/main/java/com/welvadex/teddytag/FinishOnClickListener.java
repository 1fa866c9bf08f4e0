/*
 * Dialog button handler that closes the list activity for any button, because it ignores which
 * button was pressed.
 */
package com.welvadex.teddytag;

import android.content.DialogInterface;

final class FinishOnClickListener
implements DialogInterface.OnClickListener
{

	final DeviceListActivity activity;

	FinishOnClickListener(DeviceListActivity deviceListActivity)
	{
		activity = deviceListActivity;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int which)
	{
		activity.finish();
	}
}
