package com.welvadex.teddytag;

import android.bluetooth.BluetoothDevice;

/**
 * Runs on the UI thread. Devices without a name are skipped before the name filter.
 */
final class ScanResultRunnable
implements Runnable
{
	private final BluetoothDevice device;
	final ScanCallbackImpl outer;

	ScanResultRunnable(ScanCallbackImpl scan_callback, BluetoothDevice bluetoothDevice)
	{
		super();
		this.outer = scan_callback;
		this.device = bluetoothDevice;
	}

	@Override  
	public final void run()
	{
		// Only list found devices while no more than two tags are saved
		if (outer.activity.tags.size() <= 2 && device.getName() != null)
		{			
			// Filter search by name
			if (outer.activity.isSupportedDevice(device.getName()))
			{							
				outer.activity.adapter.addDevice(device); 
				outer.activity.adapter.notifyDataSetChanged();
			}			
		}			
	}
}
