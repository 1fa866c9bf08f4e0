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
		// finishScan runs before the scan stops. The menu is then rebuilt to match the new state.
		activity.finishScan();
		activity.bluetoothAdapter.stopLeScan(activity.leScanCallback);
		activity.invalidateOptionsMenu();
	}
}
