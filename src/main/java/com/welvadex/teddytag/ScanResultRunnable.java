package com.welvadex.teddytag;

import android.bluetooth.BluetoothDevice;

/**
 * Runs on the UI thread. Devices without a name are skipped before the name filter.
 */
final class ScanResultRunnable
implements Runnable
{
	private final BluetoothDevice device;
	final ScanCallbackImpl callback;

	ScanResultRunnable(ScanCallbackImpl callback, BluetoothDevice device)
	{
		super();
		this.callback = callback;
		this.device = device;
	}

	@Override  
	public final void run()
	{
		// Only list found devices while no more than two tags are saved
		if (callback.activity.tags.size() <= 2 && device.getName() != null)
		{			
			// Filter search by name
			if (DeviceListActivity.isSupportedDevice(device.getName()))
			{							
				callback.activity.adapter.addDevice(device); 
				callback.activity.adapter.notifyDataSetChanged();
			}			
		}			
	}
}
