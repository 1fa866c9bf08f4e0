package com.welvadex.teddytag;

/**
 * One polling pass over every tag, ending with a scan-request check.
 */
final class TagPollRunnable
implements Runnable
{

	final DeviceListActivity activity;

	TagPollRunnable(DeviceListActivity deviceListActivity)
	{
		super();
		this.activity = deviceListActivity;
	}

	@Override
	public final void run()
	{
		if (!activity.tags.isEmpty())
		{
			// Size is re-read each iteration, so the pass sees list changes made during it.
			for (int i = 0; i < activity.tags.size(); ++i)
			{
				TagData tag = (TagData) activity.tags.get(i);

				// Connected tags that are not yet ready are skipped. Tags that are not connected
				// go to setSignalStrengthInactive.
				if (tag.getProximityState().equals(ProximityStatus.PROXIMITY_DEVICE_CONNECTED))
				{
					if (tag.getDeviceState().equals(DeviceStatus.DEVICE_READY_TO_USE))
					{
						// Tag is connected and ready, read its rssi value
						activity.updateSignalStrength(i, tag.getRssi());
					}

				} else {

					try {
						activity.setSignalStrengthInactive(i, tag.getSleepState());

					} catch (Exception e)
					{
						// Ignore failures for this tag and go on with the next one
					}
				}
			}
		}

		// Runs after every pass, even with no tags.
		activity.scheduleScan(activity.scanRequested);
	}

}
