/*
 * Presents the activity's tag list in a list view and lets the activity add, remove and clear
 * entries. addDevice builds a TagData with default settings from a scanned BluetoothDevice. If no
 * listed tag has its address, addDevice stops the LE scan and appends the tag to activity.tags,
 * the same list that getCount, getItem and getView read. getView reuses row views through a
 * TagViewHolder and styles the find button, symbol image and connect or settings button from the
 * tag's device, database and buzzer state. It also attaches new click listeners bound to that
 * row's tag. The list view redraws only after notifyDataSetChanged, which no method here calls.
 */
package com.welvadex.teddytag;

import android.bluetooth.BluetoothDevice;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Backed directly by the activity's tags, so changes made there show up here without a copy.
 */
final class DeviceListAdapter extends BaseAdapter 
{	
	/**
	 * Package-visible so the click listeners can reach the activity's tags, options dialog and BLE
	 * service through the adapter.
	 */
	final DeviceListActivity activity;
	
	/**
	 * Taken once from the activity in the constructor and used only to inflate new rows in
	 * getView.
	 */
	private LayoutInflater inflater;
	
	public DeviceListAdapter(DeviceListActivity deviceListActivity) 
	{		
		this.activity = deviceListActivity;
		this.inflater = this.activity.getLayoutInflater();
	}

	public final void clearDevices()
    {        
        // Clears the activity's own list, so the activity sees it empty as well.
        this.activity.tags.clear();        
    }
	
	public final void removeDevice(int position)       	
	{
		// The position indexes activity.tags directly, so it must be within the list's current
		// range.
		this.activity.tags.remove(position);
	}
	
	public final void addDevice(BluetoothDevice device)
    {       
		Uri defaultRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

        TagData tag = new TagData();
        tag.setName(device.getName());
        tag.setAddress(device.getAddress());
        // A new tag gets RSSI threshold -90, the value calculateRangeAlarm compares readings
        // against; with -90, all five samples must fall below it to raise the range alarm.
        tag.setProximityLevel(1);
        tag.setRssiThreshold(-90);
        
        // With alert level 2, findTag and monitorFindMeAlert write the byte {2} to the tag.
        tag.setAlertLevel(2);
        tag.setRingtoneUri(defaultRingtone.toString());

        tag.setTimestamp("");
        tag.setProximityState(ProximityStatus.PROXIMITY_DEVICE_READY);
        // A tag that is ready to connect shows a disabled find button, because getView enables
        // that button only for tags that are ready to use.
        tag.setDeviceState(DeviceStatus.DEVICE_READY_TO_CONNECT);

        tag.setDatabaseState(0);
        tag.setRangeState(0);
        tag.setScannedState(0);
        tag.setFindMeState(0);
        tag.setBatteryLevel(0);
        tag.setAlarmMode(0);
        // Symbol 2 makes getView show the orange teddy image once the tag is ready, and the shared
        // disabled teddy image otherwise.
        tag.setTagSymbol(2);
        tag.setCustomSymbol("");
        tag.setAlertVolume(1);
        tag.setRssi(0.0F);

        tag.setSleepState(0);
        tag.setSleep(false);

        // "_A" names enable map loading and incoming call; "_B" names have no buzzer.
        if (tag.getName().indexOf("_A") >= 0) 
        {
            tag.setMapLoad(true);
            tag.setIncomingCall(true);
        } 
        else 
        {
            tag.setMapLoad(false);
            tag.setIncomingCall(false);
        }
        tag.setProximityAlert(false);         

        if (tag.getName().indexOf("_B") >= 0) 
        {
            tag.setNoBuzzer(1);
        } 
        else 
        {
            tag.setNoBuzzer(0);            
        }

        tag.clearLastValue();

        int i;
        boolean result = false;
        // Duplicate check by substring: a listed address must occur inside the new address. For
        // Bluetooth addresses of the same length, this means the two strings are equal.
        for (i = 0; i < this.activity.tags.size(); i++)  
        {
			if (tag.getAddress().indexOf(((TagData) this.activity.tags.get(i)).getAddress()) >= 0) 
			{
				result = true;	//found
				break;
			}           
		}
        
        // Only a new address stops the scan and joins the list; for a duplicate, the list and the
        // scan are left as they were.
        if (result == false) 
        {
        	this.activity.finishScan();
        	// stopLeScan has to be given the same callback object that started the scan, so it
        	// uses the activity's leScanCallback.
        	this.activity.bluetoothAdapter.stopLeScan(this.activity.leScanCallback);            
            this.activity.tags.add(tag);        
		}                
    }

	@Override
	public int getCount() 
	{        
		return this.activity.tags.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return this.activity.tags.get(position);
	}

	@Override
	public long getItemId(int position) 
	{		
	    // The row id is the position, so every later tag gets a new id when an earlier one is
	    // removed.
	    return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
    {        
        TagViewHolder holder;

        if (convertView == null) 
        {
            // A row is inflated only when there is none to recycle. The holder saved with setTag
            // lets a recycled row skip the findViewById lookups.
            convertView = this.inflater.inflate(R.layout.device_list_activity, null);
            holder = new TagViewHolder();            
            holder.findButton = convertView.findViewById(R.id.btn_find_tag);
            holder.tagImage = convertView.findViewById(R.id.img_tag);
            holder.nameText = convertView.findViewById(R.id.tag_name);
            holder.connectButton = convertView.findViewById(R.id.btn_connect_tag);
            holder.settingButton = convertView.findViewById(R.id.btn_setting);
            holder.signalBar = convertView.findViewById(R.id.signal_strength_bar);
            
            convertView.setTag(holder);                        
        }
        else 
        {
        	holder = (TagViewHolder) convertView.getTag();
        }

        TagData tag = (TagData) this.activity.tags.get(position);

        String name = tag.getName();
        // A null or empty name shows the unknown_device string instead.
        if (name != null && name.length() > 0) 
        {
        	holder.nameText.setText(name);
        } 
        else 
        {
        	holder.nameText.setText(R.string.unknown_device);
        }

        // The buzzer block below sets the find button again for every tag, so the button's final
        // look and clickability come from that block.
        if (tag.getDeviceState() == DeviceStatus.DEVICE_READY_TO_CONNECT) 
        {
        	holder.findButton.setBackgroundResource(R.drawable.find_me_disable);
        	holder.findButton.setClickable(false);
        } 

        // The find button is enabled only for a tag with a buzzer, ready to use, with find flag 0.
        // Every other case disables it.
        if (tag.getNoBuzzer() == 0)
        {
            if (tag.getDeviceState() == DeviceStatus.DEVICE_READY_TO_USE && tag.getFindTagFlag() == 0) 
            {
            	holder.findButton.setBackgroundResource(R.drawable.find_me_btn_selector);
            	holder.findButton.setClickable(true);
            } 
            else 
            {
            	holder.findButton.setBackgroundResource(R.drawable.find_me_disable);
            	holder.findButton.setClickable(false);
            }
        } 
        else 
        {
        	holder.findButton.setBackgroundResource(R.drawable.find_me_disable);
        	holder.findButton.setClickable(false);
        }


        // Database state 1 shows settings, plus coloured icons when ready; any other state shows
        // connect and disabled icons.
        if (tag.getDatabaseState() == 1)
        {
        	holder.connectButton.setVisibility(View.GONE);
        	holder.settingButton.setVisibility(View.VISIBLE);
            if (tag.getDeviceState() == DeviceStatus.DEVICE_READY_TO_USE) 
            {
                // Symbols 1 to 8 each pick an image. Any other value matches no case and leaves
                // whatever image the recycled row last showed.
                switch(tag.getTagSymbol())
                {
                    case 1:
                    	holder.tagImage.setImageResource(R.drawable.teddy_blue_large);
                        break;
                    case 2:
                    	holder.tagImage.setImageResource(R.drawable.teddy_orange_large);
                        break;
                    case 3:
                    	holder.tagImage.setImageResource(R.drawable.phone_symbol_large);
                        break;
                    case 4:
                    	holder.tagImage.setImageResource(R.drawable.backpack_symbol_large);
                        break;
                    case 5:
                    	holder.tagImage.setImageResource(R.drawable.male_symbol_large);
                        break;
                    case 6:
                    	holder.tagImage.setImageResource(R.drawable.female_symbol_large);
                        break;
                    case 7:
                    	holder.tagImage.setImageResource(R.drawable.teddy_pink_large);
                        break;
                    case 8:
                    	holder.tagImage.setImageResource(R.drawable.pet_symbol_large);
                        break;
                }
            } 
            else 
            {
                // Symbols 1, 2 and 7 share the same disabled teddy image; the other symbols have
                // their own disabled images.
                switch(tag.getTagSymbol())
                {
                    case 1:
                    	holder.tagImage.setImageResource(R.drawable.teddy_disabled);
                        break;
                    case 2:
                    	holder.tagImage.setImageResource(R.drawable.teddy_disabled);
                        break;
                    case 3:
                    	holder.tagImage.setImageResource(R.drawable.phone_symbol_disabled);
                        break;
                    case 4:
                    	holder.tagImage.setImageResource(R.drawable.backpack_symbol_disabled);
                        break;
                    case 5:
                    	holder.tagImage.setImageResource(R.drawable.male_symbol_disabled);
                        break;
                    case 6:
                    	holder.tagImage.setImageResource(R.drawable.female_symbol_disabled);
                        break;
                    case 7:
                    	holder.tagImage.setImageResource(R.drawable.teddy_disabled);
                        break;
                    case 8:
                    	holder.tagImage.setImageResource(R.drawable.pet_symbol_disabled);
                        break;
                }
            }
        } 
        else 
        {
            switch(tag.getTagSymbol())
            {
                case 1:
                	holder.tagImage.setImageResource(R.drawable.teddy_disabled);
                    break;
                case 2:
                	holder.tagImage.setImageResource(R.drawable.teddy_disabled);
                    break;
                case 3:
                	holder.tagImage.setImageResource(R.drawable.phone_symbol_disabled);
                    break;
                case 4:
                	holder.tagImage.setImageResource(R.drawable.backpack_symbol_disabled);
                    break;
                case 5:
                	holder.tagImage.setImageResource(R.drawable.male_symbol_disabled);
                    break;
                case 6:
                	holder.tagImage.setImageResource(R.drawable.female_symbol_disabled);
                    break;
                case 7:
                	holder.tagImage.setImageResource(R.drawable.teddy_disabled);
                    break;
                case 8:
                	holder.tagImage.setImageResource(R.drawable.pet_symbol_disabled);
                    break;
            }
            // Without database state 1, only the connect button is shown, whatever the device
            // state.
            holder.settingButton.setVisibility(View.GONE);
            holder.connectButton.setVisibility(View.VISIBLE);
        }
       
        // New listeners are created on every bind, so a recycled row's buttons act on the tag now
        // at this position, not the one the row showed before.
        holder.findButton.setOnClickListener(new FindTagClickListener(this, tag, holder));        
        holder.tagImage.setOnClickListener(new TagImageClickListener(this, tag));
		holder.connectButton.setOnClickListener(new ConnectClickListener(this, tag, holder));        
		// The settings button opens the same options dialog as a tap on the tag image.
		holder.settingButton.setOnClickListener(new TagImageClickListener(this, tag));

        return convertView;
    }
}
