/*
 * A tag listener tied to the list activity that declares no methods.
 */
package com.welvadex.teddytag;

final class EmptyTagListener
implements TagListener
{

	final DeviceListActivity activity;

	EmptyTagListener(DeviceListActivity deviceListActivity)
	{
		activity = deviceListActivity;
	}

}
