/*
 * Cancel button of the sleep mode dialog: it keeps the activity but onClick does nothing, so only
 * the dialog's own dismissal happens.
 */
package com.welvadex.teddytag;

import android.content.DialogInterface;

/**
 * Click handler that changes no state.
 */
final class SleepModeCancelListener
implements DialogInterface.OnClickListener
{
	final DeviceListActivity activity;

	SleepModeCancelListener(DeviceListActivity deviceListActivity)
	{
		activity = deviceListActivity;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int which)
	{

	}
}
