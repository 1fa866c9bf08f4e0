/*
 * Handles taps on a row's find button by asking the activity's BLE service to start finding or to
 * silence the row's tag, chosen from the tag's device state and find flag at tap time. It holds
 * the row's view holder so it can restyle the button right after silencing, without waiting for
 * getView.
 */
package com.welvadex.teddytag;

import android.view.View;

final class FindTagClickListener implements View.OnClickListener  
{
	private final TagViewHolder holder;    
	
	private final TagData tag;
	final DeviceListAdapter adapter;
	
	FindTagClickListener(DeviceListAdapter adapter, TagData tag, TagViewHolder holder) 
	{
		this.adapter = adapter;
		this.tag = tag;
        this.holder = holder;        
	}

	@Override
	public final void onClick(View v) 
    {
        // Find tag flag 0 starts find and flag 1 stops it; other values do nothing. After stopping,
        // the button background follows whether the tag has a buzzer.
        if (this.tag.getDeviceState() == DeviceStatus.DEVICE_READY_TO_USE) 
        {
            if (this.tag.getFindTagFlag() == 0) 
            {
            	// Only the service is called here. The button keeps its look until the next
            	// getView, which disables it once the tag's find flag is no longer 0.
            	this.adapter.activity.bleService.startFinding(this.tag.getAddress());                
            } 
            else if (this.tag.getFindTagFlag() == 1) 
            {
            	this.adapter.activity.bleService.silenceTagByAddress(this.tag.getAddress());                

                if (this.tag.getNoBuzzer() == 0) 
                {
                    this.holder.findButton.setBackgroundResource(R.drawable.find_me_btn_selector);                    
                } 
                else 
                {                
                    this.holder.findButton.setBackgroundResource(R.drawable.find_me_disable);
                }
            }
        } 
        else 
        {
            if (this.tag.getFindTagFlag() == 1) 
            {
            	// A tag that is no longer ready to use can still be silenced while finding; its
            	// button is then disabled and made unclickable.
            	this.adapter.activity.bleService.silenceTagByAddress(this.tag.getAddress());                
                this.holder.findButton.setBackgroundResource(R.drawable.find_me_disable);
                this.holder.findButton.setClickable(false);
            }
        }
    }
}
