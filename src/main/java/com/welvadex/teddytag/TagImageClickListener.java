/*
 * Opens the activity's options dialog in mode 1 for a row's tag when its image or settings button
 * is tapped. It does nothing unless the tag is ready to use.
 */
package com.welvadex.teddytag;

import android.view.View;

final class TagImageClickListener implements View.OnClickListener    
{
	private final TagData tag;    
    final DeviceListAdapter adapter;
    
	TagImageClickListener(DeviceListAdapter adapter, TagData tag) 
	{
		this.adapter = adapter;
		this.tag = tag; 
	}

	@Override
	public final void onClick(View view) 
	{
		if (this.tag.getDeviceState() == DeviceStatus.DEVICE_READY_TO_USE) 
		{
			this.adapter.activity.optionsDialog.setTag(this.tag);
			this.adapter.activity.optionsDialog.setMode(1);
			this.adapter.activity.optionsDialog.show(view);
		}
	}    
}
