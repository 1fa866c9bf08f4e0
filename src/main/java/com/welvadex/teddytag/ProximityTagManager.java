/*
 * Manages one tag's GATT connection and the alarm logic based on its signal and state. connect
 * opens the link, and a Handler bound to the creating thread's Looper runs the RSSI poll and
 * periodic monitor tasks. The static helpers take the manager as an argument and share its
 * package-visible counters, RSSI samples and alarm flags. They update the TagData set by setTag,
 * play or stop the ringtone, write alert bytes to the tag, and send broadcasts that carry the
 * tag's address. setTag and setBluetoothAdapter must be called before connect, and loadRingtone
 * before anything that plays or stops the ringtone.
 */
package com.welvadex.teddytag;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.util.UUID;

public final class ProximityTagManager 
{
	/**
	 * Passed as the autoConnect argument of connectGatt on each connect.
	 */
	public boolean autoConnect;
	public boolean reconnectFlag;
	
	/**
	 * While this is null, connect returns false, and reads and writes only log a warning.
	 */
	BluetoothAdapter bluetoothAdapter;
	/**
	 * Null when there is no connection; connect sets it, and closeGatt and clearGatt reset it.
	 */
	BluetoothGatt bluetoothGatt;
	
	/**
	 * Set by loadRingtone; playRingtone and stopRingtone call it without a null check, so it must
	 * be loaded first.
	 */
	Ringtone ringtone;
	
	private Context context;
    /**
     * Created once with this manager and reused by every connect.
     */
    private final BluetoothGattCallback gattCallback;
    
    private Handler handler;
    private Runnable pendingTask;
    /**
     * The latest monitor task posted by setMonitoring; cancelCallbacks removes only this instance.
     */
    private Runnable monitorTask;
    private Runnable rssiPollTask;
    
    TagData tag;
    
    //state of connection, set to 1 when connect() starts
    int connectStatus;
    /**
     * 0 means no range alarm. calculateRangeAlarm sets it to 1 on a trigger and then raises it by
     * one per call to 16, and the following call clears it unless a new trigger came.
     */
    int alarmLevel;
    
    /**
     * Calls counted by monitorConnectionDuration while connecting; after 20, the next call closes
     * the link.
     */
    int connectionDuration;
    int linkLossCounter;
    /**
     * Calls counted by monitorPlayRingtone while a non-repeating find ringtone plays.
     */
    int ringtonePlayCounter;
    /**
     * Calls between repeated alert writes in monitorFindMeAlert.
     */
    int writeCounter;
    /**
     * Calls counted by monitorTagStatus between battery reads.
     */
    int readCounter;
    /**
     * Calls counted by monitorIncomingCall before it clears the incoming-call flag.
     */
    int incomingCallCounter;
    
    boolean rssiPolling;
    private boolean reservedFlag;
    
    boolean monitoring;
    /**
     * Makes monitorFindMeAlert send its first alert write only once per alarm episode.
     */
    boolean alarmSent;
    /**
     * Makes the alarm-on broadcast go out once per episode, until a silence clears this flag.
     */
    boolean alarmActive;    
    
    /**
     * rssiSample1 (oldest) to rssiSample5 (newest) are the five samples calculateRangeAlarm counts
     * against the threshold.
     */
    float rssiSample1;   
    float rssiSample2;    
    float rssiSample3;
    float rssiSample4;  
    float rssiSample5;    
    float weakRssi;   
    
    public ProximityTagManager(Context context) 
    {
    	this.autoConnect = false;
    	this.reconnectFlag = false;
    	
        // new Handler() binds to the current thread's Looper, so the manager must be built on a
        // thread that has one.
        this.handler = new Handler();
        
        this.connectStatus = 0;
        this.alarmLevel = 0;
        
        this.connectionDuration = 0;
        this.linkLossCounter = 0;
        this.ringtonePlayCounter = 0;
        this.writeCounter = 0;
        this.readCounter = 0;
        this.incomingCallCounter = 0;
        
        this.rssiPolling = false;
        this.reservedFlag = false;
        
        this.monitoring = false;
        this.alarmSent = false;
        this.alarmActive = false;        
        
        this.rssiSample1 = 0;
        this.rssiSample2 = 0;
        this.rssiSample3 = 0;
        this.rssiSample4 = 0;
        this.rssiSample5 = 0;
        this.weakRssi = 0;
        			
		this.gattCallback = new GattCallback(this);     		   
		this.context = context;
    }

    /**
     * Returns null when there is no GATT or the service has not been discovered.
     */
    private BluetoothGattService getService(UUID uuid) 
    {
        BluetoothGattService tagService;

        if (bluetoothGatt == null)  
        {
            tagService = null;
        } 
        else 
        {
			tagService = bluetoothGatt.getService(uuid);
		}
		return tagService;
    }

    private void readCharacteristic(BluetoothGattCharacteristic bluetoothGattCharacteristic) 
    {
        if (bluetoothAdapter == null || bluetoothGatt == null) 
        {
            Log.w("BLE", "BluetoothAdapter not initialized");
        } 
        else 
        {
			// The value arrives later through gattCallback, not as a return value.
			bluetoothGatt.readCharacteristic(bluetoothGattCharacteristic);

			Log.w("BLE", "BluetoothAdapter readCharacteristic");
		}
    }        

	final void broadcast(String action, String extra) 
    {
		final Intent intent = new Intent(action);
        // Every call in this class passes the tag's address as the extra.
        intent.putExtra("com.arditech.findmystuff.EXTRA_DATA", extra);
        context.sendBroadcast(intent);
    }	

    static void clearGatt(ProximityTagManager manager)
    {
        // Only drops the reference; unlike closeGatt, it does not disconnect or close the link.
        manager.bluetoothGatt = null;
    }

    /**
     * Evaluates the recent signal samples against the tag's RSSI threshold
     * and raises or clears the range alarm.
     */
    static void calculateRangeAlarm(ProximityTagManager manager)
    {
        float rssi = manager.tag.getRssi();
        int threshold = manager.tag.getRssiThreshold();
        // A reading exactly equal to the threshold changes neither the level nor the range state
        // here.
        if (rssi < threshold)
        {
            int cmpVal;
            // detectCount must exceed cmpVal. With a threshold above -75.5, such as -70, 4 or 5 of
            // the five samples must be below it; with -80 or the default -90, all 5 must be.
            if (threshold > -75.5)
            {
                cmpVal = 3;
            }
            else
            {
                cmpVal = 4;
            }

            // Marks a jump when a sample rises past its predecessor by the margin or comes near
            // the threshold. With threshold -80, rssiSample3 = -86 is above -87, so bigJump is
            // true.
            boolean bigJump = manager.rssiSample3 > manager.rssiSample2 + 3.0F || manager.rssiSample3 > threshold - 7;
            if (manager.rssiSample4 > manager.rssiSample3 + 2.0F || manager.rssiSample4 > threshold - 5)
            {
                bigJump = true;
            }
            if (manager.rssiSample5 > manager.rssiSample4 + 1.0F || manager.rssiSample5 > threshold - 3)
            {
                bigJump = true;
            }
            // A drop also counts: sample 4 above sample 5 by more than 1, or sample 3 above sample
            // 4 by more than 3.
            if (manager.rssiSample4 > manager.rssiSample5 + 1.0F || manager.rssiSample3 > manager.rssiSample4 + 3.0F)
            {
                bigJump = true;
            }

            // after a jump, samples are only counted if they keep falling
            int detectCount = 0;
            boolean countSignals = true;
            if (bigJump)
            {
                // If samples 2 to 5 all stay within 7 of the threshold (8 for sample 5) after a
                // jump, nothing is counted, so no alarm is raised on this call.
                if (manager.rssiSample2 > threshold - 7 && manager.rssiSample3 > threshold - 7
                        && manager.rssiSample4 > threshold - 7 && manager.rssiSample5 > threshold - 8)
                {
                    countSignals = false;
                }
                else
                {
                    // Counting continues only if no step from 3 to 4 or from 4 to 5 rises by 1 or
                    // more.
                    countSignals = manager.rssiSample3 > manager.rssiSample4 - 1.0F && manager.rssiSample4 > manager.rssiSample5 - 1.0F;
                }
            }
            if (countSignals)
            {
                detectCount = manager.rssiSample1 < threshold ? 1 : 0;
                if (manager.rssiSample2 < threshold)
                {
                    detectCount++;
                }
                if (manager.rssiSample3 < threshold)
                {
                    detectCount++;
                }
                if (manager.rssiSample4 < threshold)
                {
                    detectCount++;
                }
                if (manager.rssiSample5 < threshold)
                {
                    detectCount++;
                }
            }

            // Setting the level to 1 is immediately followed by the increment below, so a new
            // alarm leaves the level at 2 after this call.
            if (detectCount > cmpVal)
            {
                manager.alarmLevel = 1;
            }
        }
        else if (rssi > threshold)
        {
            // A reading above the threshold clears the level; the block below then silences the
            // tag if its alarm mode, latch and auto-silence settings call for it.
            manager.alarmLevel = 0;
            manager.tag.setRangeState(1);
        }

        // A single zero byte is the silence value written to the alert characteristic.
        byte[] silenceMessage = new byte[1];
        int rangeAlarm = manager.tag.getAlarmMode();
        int autoSilence = manager.tag.getAutoSilence();
        int alarmLatch = manager.tag.getAlarmLatch();

        if (manager.alarmLevel == 0)
        {
            if (rangeAlarm == 1 && alarmLatch == 0 && autoSilence == 1)
            {
                manager.writeCharacteristic(GattUuids.immediateAlertUuid, GattUuids.alertLevelUuid, silenceMessage);
                manager.tag.setFindTagFlag(0);
                manager.tag.setAlarmMode(0);
                manager.stopRingtone();
                manager.alarmActive = false;
                manager.broadcast("com.arditech.findmystuff.ACTION_GATT_PROXIMITY_ALARM_OFF", manager.tag.getAddress());
            }
        }
        else if (manager.alarmLevel > 15)
        {
            manager.alarmLevel = 0;
            if (rangeAlarm == 1 && alarmLatch == 0 && autoSilence == 1)
            {
                manager.writeCharacteristic(GattUuids.immediateAlertUuid, GattUuids.alertLevelUuid, silenceMessage);
                manager.tag.setFindTagFlag(0);
                manager.tag.setAlarmMode(0);
                manager.stopRingtone();
                manager.alarmActive = false;
                manager.broadcast("com.arditech.findmystuff.ACTION_GATT_PROXIMITY_ALARM_OFF", manager.tag.getAddress());
            }
        }
        else
        {
            // At levels 1 to 15, each call replays the ringtone if sound is enabled and keeps
            // alarm mode set. The sleep flag and the alarm-on broadcast are sent only once,
            // guarded by alarmActive.
            manager.alarmLevel++;
            if (manager.tag.isSoundEnabled())
            {
                manager.playRingtone();
            }
            manager.tag.setRangeState(1);
            manager.tag.setAlarmMode(1);
            if (!manager.alarmActive)
            {
                manager.tag.setSleep(true);
                manager.broadcast("com.arditech.findmystuff.ACTION_GATT_PROXIMITY_ALARM_ON", manager.tag.getAddress());
                manager.alarmActive = true;
            }
        }
    }

    static void clearRssiPolling(ProximityTagManager manager)
    {
        manager.rssiPolling = false;
    }

    /**
     * Gives a connection attempt 21 calls. The counter reaches 20 after 20 calls, and the 21st
     * closes the GATT and resets the counter.
     */
    static void monitorConnectionDuration(ProximityTagManager manager)
    {
        if (manager.tag.getProximityState() == ProximityStatus.PROXIMITY_DEVICE_CONNECTING)
        {
            if (manager.connectionDuration < 20)
            {
                manager.connectionDuration++;
            }
            else
            {
                manager.closeGatt();
                manager.connectionDuration = 0;
            }
        }
    }

    static void monitorConnectionFailure(ProximityTagManager manager)
    {
        // While all these conditions hold, every call plays the ringtone again and repeats the
        // disconnected broadcast.
        if (manager.tag.getDeviceState() == DeviceStatus.DEVICE_FAILED_TO_CONNECT
                && manager.tag.getProximityState() == ProximityStatus.PROXIMITY_DEVICE_DISCONNECTED
                && manager.tag.getAlertMode() != 3
                && manager.tag.getDisconnectAlert() != 0
                && manager.tag.isSoundEnabled())
        {
            manager.playRingtone();
            manager.broadcast("com.arditech.findmystuff.ACTION_GATT_DISCONNECTED", manager.tag.getAddress());
        }
    }

    static void monitorPlayRingtone(ProximityTagManager manager)
    {
        // Only a non-repeating ringtone that is playing with a nonzero find tag flag is timed.
        // Any other state resets the counter.
        if (manager.ringtone != null && manager.ringtone.isPlaying() && manager.tag.getFindTagFlag() != 0
                && manager.tag.getRingtoneRepeat() == 0)
        {
            // The counter reaches 15 after 15 timed calls; on the 16th, the ringtone stops and the
            // find state is cleared.
            if (manager.ringtonePlayCounter == 15)
            {
                manager.ringtonePlayCounter = 0;
                manager.stopRingtone();
                manager.tag.setFindMeState(0);
                manager.tag.setFindTagFlag(0);
                manager.broadcast("com.arditech.findmystuff.ACTION_GATT_PROXIMITY_ALARM_OFF", manager.tag.getAddress());
            }
            else
            {
                manager.ringtonePlayCounter++;
            }
        }
        else
        {
            manager.ringtonePlayCounter = 0;
        }
    }

    static void monitorFindMeAlert(ProximityTagManager manager)
    {
        // While alarm mode is 1 and sound is enabled, the alert is written on the first call and
        // then on calls 7, 14, 21 and so on, as writeCounter cycles from 0 to 6.
        if (manager.tag.getAlarmMode() == 1 && manager.tag.isSoundEnabled())
        {
            byte[] instantMessage = {2};
            // Alert level 1 sends {1}; any other level sends {2}.
            if (manager.tag.getAlertLevel() == 2)
            {
                instantMessage = new byte[]{2};
            }
            else if (manager.tag.getAlertLevel() == 1)
            {
                instantMessage = new byte[]{1};
            }
            if (!manager.alarmSent)
            {
                manager.alarmSent = true;
                try
                {
                    manager.writeCharacteristic(GattUuids.immediateAlertUuid, GattUuids.alertLevelUuid, instantMessage);
                }
                catch (Exception e) { }
            }
            if (manager.writeCounter == 6)
            {
                try
                {
                    manager.writeCharacteristic(GattUuids.immediateAlertUuid, GattUuids.alertLevelUuid, instantMessage);
                }
                catch (Exception e) { }
                manager.writeCounter = 0;
            }
            else
            {
                manager.writeCounter++;
            }
        }
        else
        {
            // Leaving alarm mode resets both values, so the next episode writes its alert at once.
            manager.alarmSent = false;
            manager.writeCounter = 0;
        }
    }

    static void monitorIncomingCall(ProximityTagManager manager)
    {
        // Counts every call, whether or not the flag is set; every sixth call clears the
        // incoming-call flag.
        if (manager.incomingCallCounter < 5)
        {
            manager.incomingCallCounter++;
        }
        else
        {
            manager.tag.setIncomingCall(false);
            manager.incomingCallCounter = 0;
        }
    }

    static void monitorTagStatus(ProximityTagManager manager)
    {
        // A battery read is requested on every 31st call, and only while connected and ready to
        // use.
        if (manager.readCounter < 30)
        {
            manager.readCounter++;
        }
        else
        {
            manager.readCounter = 0;
            if (manager.bluetoothGatt != null && manager.bluetoothAdapter != null
                    && manager.tag.getProximityState() == ProximityStatus.PROXIMITY_DEVICE_CONNECTED
                    && manager.tag.getDeviceState() == DeviceStatus.DEVICE_READY_TO_USE)
            {
                // The battery service lookup is used without a null check, so the tag must expose
                // that service once it is ready.
                manager.readCharacteristic(manager.getService(GattUuids.batteryServiceUuid).getCharacteristic(GattUuids.batteryLevelUuid));
            }
        }
    }
   
	public final TagData getTag()
    {
        return this.tag;
    }

	public final void setBluetoothAdapter(BluetoothAdapter bluetoothAdapter)
    {
        this.bluetoothAdapter = bluetoothAdapter;
    }

	public final void setTag(TagData tag)    
    {
        this.tag = tag;
    }

	/**
	 * getService and getCharacteristic results are used without a null check, so the services must
	 * already be discovered. The write itself completes later through gattCallback.
	 */
	public final void writeCharacteristic(UUID serviceUuid, UUID characteristicUuid, byte[] value) 
    {
        BluetoothGattService bluetoothGattService = getService(serviceUuid);
        BluetoothGattCharacteristic bluetoothGattCharacteristic = bluetoothGattService.getCharacteristic(characteristicUuid);

        // setValue returns false when the value cannot be stored, and then nothing is written.
        if (bluetoothGattCharacteristic.setValue(value)) 
        {
            if (bluetoothAdapter == null || bluetoothGatt == null) 
            {
                Log.w("BLE", "BluetoothAdapter not initialized");
                return;
            }

			bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);
        }
    }  	

	/**
	 * A task is posted only after connect() has set connectStatus, with a live GATT and a true
	 * flag; otherwise rssiPolling is forced false. Each post replaces rssiPollTask, so
	 * cancelCallbacks removes only the latest one.
	 */
	public final void scheduleRssiPoll(boolean polling) 
    {
    	this.rssiPolling = polling;
        if ((this.connectStatus == 0) || (this.bluetoothGatt == null) || (this.rssiPolling == false)) 
        {
            rssiPolling = false;
        }
        else
        {
			rssiPollTask = new RssiPollTask(this);
			// Each call posts a single run after 1.5 seconds.
			this.handler.postDelayed(rssiPollTask, 1500L);
		} 
    } 

	/**
	 * Returns false when the adapter, the address or the device is missing. True only means
	 * connectGatt was issued; the outcome arrives through gattCallback. stopRingtone runs first,
	 * so the ringtone must already be loaded.
	 */
	public final boolean connect(Context activityContext)
	{
		boolean returnValue = true;

		String address = this.tag.getAddress();

		this.stopRingtone();

		// A name containing "_B" has no buzzer; a name containing "_A" enables map loading.
		if (this.tag.getName().indexOf("_B") >= 0) 
		{
			this.tag.setNoBuzzer(1);
		}

		if (this.tag.getName().indexOf("_A") >= 0) 
		{
			this.tag.setMapLoad(true);
		}
		else 
		{
			this.tag.setMapLoad(false);
		}

		this.tag.setTimeout(100);        
		
		if ((this.bluetoothAdapter == null) || (address == null))
		{
			Log.w("BLE", "BluetoothAdapter not initialized or unspecified address.");
			returnValue = false;
		}
		else
		{
			// An existing link is closed first, which blocks the calling thread for a second in
			// closeGatt.
			if (this.bluetoothGatt != null) 
			{
				closeGatt();
			}			

			BluetoothDevice device = this.bluetoothAdapter.getRemoteDevice(address);
			
			if (device == null) 
			{
				Log.w("BLE", "Device not found.  Unable to connect.");
				returnValue = false;
			} 
			else 
			{
				this.bluetoothGatt = device.connectGatt(activityContext, this.autoConnect, this.gattCallback);
				
				// A nonzero connectStatus is what lets scheduleRssiPoll post tasks.
				this.connectStatus = 1;
				this.tag.setProximityState(ProximityStatus.PROXIMITY_DEVICE_CONNECTING);				
				broadcast("com.arditech.findmystuff.ACTION_GATT_CONNECTING", this.tag.getAddress());
			}
		}		
		return returnValue;
	}	
	
	public final BluetoothDevice getDevice()
    {        
        // Needs a live GATT; after closeGatt or clearGatt the field is null.
        return this.bluetoothGatt.getDevice();
    } 

	public final void loadRingtone(Context activityContext) 
    {
        // Parses the URI string stored on the tag, for example the default ringtone string set
        // when the tag was added.
        this.ringtone = RingtoneManager.getRingtone(activityContext, Uri.parse(tag.getRingtoneUri()));
    }  

    public final void setMonitoring(boolean monitoring) 
    {
        this.monitoring = monitoring;
        // Each true call posts a new task after 1 second and overwrites monitorTask. A false call
        // only clears the flag and removes nothing already posted.
        if (this.monitoring)  
        {
            this.monitorTask = new PeriodicUpdateTask(this);
            this.handler.postDelayed(this.monitorTask, 1000L);
        } 
    } 

	public final void closeGatt()
    {
        if (this.bluetoothGatt != null)
        {
            this.bluetoothGatt.disconnect();
            
            try 
    		{
    			// The one-second wait between disconnect and close runs on the caller's thread.
    			// When that thread is the handler's, other posted tasks are held up for that time.
    			Thread.sleep(1000L);
    		} 
    		catch (InterruptedException e) 
    		{
    			e.printStackTrace();
    		}     		

            this.bluetoothGatt.close();
            this.bluetoothGatt = null;
        }
    }
       
    public final void cancelCallbacks() 
    {
        // Removes only the latest instance of each task, since every post replaces the stored
        // reference.
        this.handler.removeCallbacks(this.rssiPollTask);              
        this.handler.removeCallbacks(this.pendingTask);               
        this.handler.removeCallbacks(this.monitorTask);
    } 

	public final void readTagState() 
    {
        UUID serviceUuid = GattUuids.linkLossUuid;
        UUID characteristicsUuid = GattUuids.alertLevelUuid;

        BluetoothGattService service = getService(serviceUuid);
        BluetoothGattCharacteristic findMeCharacteristics = service.getCharacteristic(characteristicsUuid);

        // Reads the alert level from the link loss service; the value comes back through
        // gattCallback.
        readCharacteristic(findMeCharacteristics);
    }

	public final void discoverServices()
    {
        if (this.bluetoothAdapter.isDiscovering()) 
        {
            // Any running discovery is cancelled before service discovery starts.
            this.bluetoothAdapter.cancelDiscovery();
        }

        bluetoothGatt.discoverServices();
    }
	
    public final void findTag() 
    {  
        byte[] instantMessage = new byte[]{2};
        
        // For "_A" names this also sets the incoming-call flag, which monitorIncomingCall clears
        // again after six calls.
        if (tag.getName().indexOf("_A") >= 0) 
        {
            tag.setIncomingCall(true);
        }

        if (tag.getAlertLevel() == 2)
        {
            instantMessage = new byte[]{2};            
        } 
        else if (tag.getAlertLevel() == 1) 
        {
            instantMessage = new byte[]{1};            
        }        

        writeCharacteristic(GattUuids.immediateAlertUuid, GattUuids.alertLevelUuid, instantMessage);
    } 
    
    /**
     * stop ringtone and reset the tag's alarm state
     */
    public final void resetState() 
    {
        stopRingtone();        

        if (tag.getProximityState() == ProximityStatus.PROXIMITY_DEVICE_CONNECTED) 
        {
            tag.setAlarmMode(0);
            tag.setFindTagFlag(0);
            tag.setFindMeState(0);
        } 
        else 
        {
            tag.setBatteryLevel(0);
        }
    }    
    
    /**
     * send silence request to tag, stop ringtone and reset the tag's alarm state
     */
    public final void silenceTag() 
    {
        stopRingtone();        

        if (tag.getProximityState() == ProximityStatus.PROXIMITY_DEVICE_CONNECTED) 
        {
            // The same single zero byte that calculateRangeAlarm writes to silence the tag.
            byte[] instantMessage = new byte[1];            
            writeCharacteristic(GattUuids.immediateAlertUuid, GattUuids.alertLevelUuid, instantMessage);
            tag.setAlarmMode(0);
            tag.setFindTagFlag(0);
            tag.setFindMeState(0);
        } 
        else 
        {
            tag.setBatteryLevel(0);
        }        
    }     

	public final void playRingtone()
	{
		// An already playing ringtone is not restarted, so the repeated calls from
		// calculateRangeAlarm leave it running.
		if (ringtone.isPlaying() == false) 
		{
			ringtone.play();
		}
	}
	
	public final void stopRingtone() 
	{
		// Also clears the sleep flag that calculateRangeAlarm sets when an alarm starts.
		this.tag.setSleep(false);
		this.ringtone.stop();
	}

    public final void startRssiPolling() 
    {
        this.scheduleRssiPoll(true);
    }
    
    public final void stopRssiPolling() 
    {
        // Clears the polling flag; an RSSI task that is already posted still runs once.
        this.scheduleRssiPoll(false);
    }
}
