package com.welvadex.teddytag;

final class StopScanRunnable
implements Runnable
{

	final DeviceListActivity activity;

	StopScanRunnable(DeviceListActivity deviceListActivity)
	{
		activity = deviceListActivity;
	}

	@Override
	public final void run()
	{
		// finishScan runs before the scan stops. It also rebuilds the menu to match the new state.
		activity.finishScan();
		activity.bluetoothAdapter.stopLeScan(activity.leScanCallback);
	}
}
