/*
 * Binds the list screen to the Bluetooth service. On connect it stores the service on the
 * activity, then either closes the screen when initialization fails or hands the service the
 * activity's tag list and starts monitoring. On disconnect it clears the stored reference.
 */
package com.welvadex.teddytag;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class DeviceServiceConnection
implements ServiceConnection
{
	final DeviceListActivity activity;

	DeviceServiceConnection(DeviceListActivity deviceListActivity)
	{
		activity = deviceListActivity;
	}

	@Override
	public final void onServiceConnected(ComponentName componentName, IBinder binder)
	{
		// The binder must be a DeviceBleBinder, or this cast throws.
		activity.bleService = ((DeviceBleBinder) binder).getService();

		// Close the screen if Bluetooth cannot be initialized
		if (!activity.bleService.initialize())
		{
			// The service gets no tags and no monitor.
			activity.finish();
			return;
		}

		activity.bleService.setTagList(activity.tags);
		activity.bleService.startMonitor();
	}

	@Override
	public final void onServiceDisconnected(ComponentName componentName)
	{
		activity.bleService = null;
	}
}
