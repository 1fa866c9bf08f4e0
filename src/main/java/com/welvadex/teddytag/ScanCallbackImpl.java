/*
 * Receives Bluetooth LE scan results and posts each found device to the list activity's UI thread,
 * so list updates run there. The signal strength and the scan record are dropped.
 */
package com.welvadex.teddytag;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

final class ScanCallbackImpl
implements BluetoothAdapter.LeScanCallback
{

	final DeviceListActivity activity;

	ScanCallbackImpl(DeviceListActivity deviceListActivity)
	{
		super();
		activity = deviceListActivity;
	}

	@Override
	public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
	{
		activity.runOnUiThread(new ScanResultRunnable(this, device));
	}

}
