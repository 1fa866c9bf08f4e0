/*
 * A bound Android service that keeps one ProximityTagManager per Bluetooth LE tag, connects and
 * monitors those tags, and runs LE scans for known tags that are not connected. Clients bind and
 * call initialize, which creates the manager list, links the service to the shared DeviceDbAdapter
 * and registers a receiver. They then add tags through updateTag, supply the TagData list with
 * setTagList and start monitoring with startMonitor. Scan, receiver, GATT-server and monitor
 * helpers are built with the service itself and share its package fields, such as scanning,
 * connectionLock, tagList and the counters. Unbinding stops scanning and pending tasks and
 * releases every manager and the local GATT server.
 */
package com.welvadex.teddytag;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

public class DeviceBleService extends Service {
    /**
     * Set by monitorTagConnections to the name, address and tagList position of the tag whose scan
     * it starts.
     */
    String tagName;
    String tagAddress;
    Integer tagIndex;
    /**
     * Holds ProximityTagManager objects, one per address added through updateTag; it stays null
     * until initialize succeeds, and onUnbind relies on that.
     */
    public List tags;
    private final IBinder binder = new DeviceBleBinder(this);
    private DeviceDbAdapter tagStore;
    /**
     * TagData list supplied from outside through setTagList; it is separate from tags and is read
     * by the monitor and reset helpers.
     */
    ArrayList tagList;

    /**
     * Created with the service, so it posts to the service's main looper; it runs scan timeouts
     * and the monitor task, and onUnbind clears everything queued on it.
     */
    private Handler handler = new Handler();
    private Runnable monitorTask;
    /**
     * monitorCounter cycles 0 to 5 and resetCounter cycles 0 to 10; each call to the matching
     * helper advances or resets its counter.
     */
    int monitorCounter = 0;
    int resetCounter = 0;
    private int counter = 0;
    boolean scanning = false;
    /**
     * Milliseconds; every scan started through setScanning(true) gets a ScanTimeoutTask posted
     * this long after it begins.
     */
    private static final long SCAN_PERIOD = 10000;

    private BluetoothManager bluetoothManager;
    BluetoothGattServer gattServer;
    BluetoothAdapter bluetoothAdapter;


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // A service whose initialize failed registered no receiver and holds no tags.
        if (tags == null) {
            return super.onUnbind(intent);
        }
        // Unregisters the receiver and drops every pending handler task, including monitor and
        // scan timeouts, before any GATT is closed. Otherwise no queued task runs against closed
        // connections. With its timeout dropped, a running scan is stopped here.
        unregisterReceiver(stateReceiver);
        handler.removeCallbacksAndMessages(null);
        setScanning(false);
        closeGattServer();

        for (Object proximityTagManager : tags) {
            ProximityTagManager tagManager = (ProximityTagManager) proximityTagManager;
            tagManager.stopRingtone();
            tagManager.cancelCallbacks();
            tagManager.closeGatt();
        }

        closeGattServer();
        tagStore = null;
        return super.onUnbind(intent);
    }

    /**
     * Precondition: device must belong to a managed tag. Otherwise index stays null and unboxing
     * it in tags.get throws a NullPointerException.
     */
    static ProximityTagManager getTagByDevice(DeviceBleService service, BluetoothDevice device) {
        Integer index = null;
        for (int i = 0; i < service.tags.size(); i++) {
            if (((ProximityTagManager) service.tags.get(i)).getTag().getAddress().equals(device.getAddress())) {
                index = i;
                break;
            }
        }
        return (ProximityTagManager) service.tags.get(index);
    }

    /**
     * Same as broadcastUpdate, but it also adds an additional-data extra holding the int 0.
     */
    static void broadcastWithAdditionalData(DeviceBleService service, String action, String data) {
        Intent intent = new Intent(action);
        intent.putExtra("com.arditech.findmystuff.EXTRA_DATA", data);
        intent.putExtra("com.arditech.findmystuff.EXTRA_ADDITIONAL_DATA", 0);
        service.sendBroadcast(intent);
    }

    static void broadcastUpdate(DeviceBleService service, String action, String data) {
        Intent intent = new Intent(action);
        intent.putExtra("com.arditech.findmystuff.EXTRA_DATA", data);
        service.sendBroadcast(intent);
    }

    /**
     * Only clears the flag and leaves any running LE scan going, unlike setScanning(false).
     */
    static void clearScanning(DeviceBleService service) {
        service.scanning = false;
    }

    // Every sixth call, starts a scan for the first known tag that is neither connected, scanned nor in range
    static void monitorTagConnections(DeviceBleService service) {
        // Trace: starting from 0, five calls raise the counter to 5, and the sixth call sees 5,
        // does the work and resets it to 0.
        if (service.monitorCounter == 5) {
            boolean noTags = service.tagList == null || service.tagList.size() == 0;
            // Starts no scan while connectionLock is held, a scan is already running or the
            // adapter is off, though the counter is still reset below.
            if (!noTags && !service.connectionLock && !service.isScanning()
                    && service.bluetoothAdapter.isEnabled()) {
                for (int i = 0; i < service.tagList.size(); i++) {
                    if (service.tagList.get(i) != null) {
                        TagData tag = (TagData) service.tagList.get(i);
                        ProximityStatus proximityState = tag.getProximityState();
                        if (proximityState != ProximityStatus.PROXIMITY_DEVICE_CONNECTED) {
                            // A tag qualifies only if its database state is exactly 1.
                            boolean inDatabase = tag.getDatabaseState() == 1;
                            if (inDatabase && !isScanned(tag) && !isInRange(tag)) {
                                // Records the target before starting the scan, and the break means
                                // at most one scan starts per cycle.
                                service.tagName = tag.getName();
                                service.tagAddress = tag.getAddress();
                                service.tagIndex = i;
                                service.setScanning(true);
                                break;
                            }
                        }
                    }
                }
            }
            service.monitorCounter = 0;
        } else {
            service.monitorCounter++;
        }
    }

    // Every eleventh call, clears the per-tag state flags
    static void resetTagStates(DeviceBleService service) {
        // Unlike monitorTagConnections, this does not check tagList for null, so setTagList must
        // have been called first. Tags whose device state is DEVICE_READY_TO_USE keep their range
        // state.
        if (service.resetCounter == 10) {
            for (TagData tag : (ArrayList<TagData>) service.tagList) {
                tag.setScannedState(0);
                if (tag.getDeviceState() != DeviceStatus.DEVICE_READY_TO_USE) {
                    tag.setRangeState(0);
                }
            }
            service.resetCounter = 0;
            return;
        }
        service.resetCounter++;
    }

    private static boolean isScanned(TagData tag) {
        // A tag counts as scanned only when its scanned state is exactly 1, and as in range only
        // when its range state is exactly 1.
        return tag.getScannedState() == 1;
    }

    private static boolean isInRange(TagData tag) {
        return tag.getRangeState() == 1;
    }

    /**
     * true posts a timeout and then starts an LE scan, while false only stops it. Calling true
     * twice posts two timeouts.
     */
    public final void setScanning(boolean scanning) {
        this.scanning = scanning;

        if (this.scanning) {
            handler.postDelayed(new ScanTimeoutTask(this), SCAN_PERIOD);
            bluetoothAdapter.startLeScan(scanCallback);
        } else {
            bluetoothAdapter.stopLeScan(scanCallback);
        }

    }

    final boolean isScanning() {
        return scanning;
    }

    /**
     * Shared by startLeScan and stopLeScan, so the scan being stopped is the one that was started.
     */
    BluetoothAdapter.LeScanCallback scanCallback = new TagLeScanCallback(this);

    /**
     * Returns false when there is no BluetoothManager or no adapter, and then creates no state.
     * The manager is cached, but each successful call builds a new tags list and registers the
     * receiver again.
     */
    public final boolean initialize() {
        boolean isInitialized = false;

        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            isInitialized = false;
        } else {
            tags = new ArrayList();
            tagStore = DeviceDbAdapter.getInstance();
            tagStore.setService(this);
            IntentFilter filter = new IntentFilter("com.arditech.findmystuff.ACTION_GATT_CONNECT_ALL_TAG");
            // On API 33 and above the receiver must declare an export flag; not exported means
            // other apps cannot deliver the connect-all action to it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(stateReceiver, filter);
            }
            isInitialized = true;
        }

        return isInitialized;
    }

    /**
     * Returns the first manager whose tag address matches, or null. removeTag checks for null and
     * the silence and reset methods swallow the exception, but the other callers use the result
     * directly.
     */
    private ProximityTagManager findTagByAddress(String address) {
        ProximityTagManager tagManager = null;

        for (Object proximityTagManager : tags) {
            ProximityTagManager nextTagManager = (ProximityTagManager) proximityTagManager;
            if (nextTagManager.getTag().getAddress().equals(address)) {
                tagManager = nextTagManager;
                break;
            }
        }

        return tagManager;

    }

    /**
     * Always returns true, and the address must belong to a managed tag.
     */
    private boolean connectTag ( String address){
        ProximityTagManager tagManager = findTagByAddress(address);
        tagManager.connect(this);
        return true;
    }

    /**
     * While the lock is held, monitorTagConnections starts no scans; unlocking also broadcasts the
     * unlock action.
     */
    public final void lockConnection() {
        connectionLock = true;
    }

    public final void unlockConnection() {
        connectionLock = false;
        sendAction("com.arditech.findmystuff.ACTION_GATT_UNLOCK_CONNECTION");
    }

    public final void sendConnectCommand(String address) {
        ProximityTagManager tagManager = findTagByAddress(address);
        byte[] tagtype = new byte[1];
        // Writes the single byte 2 to the alert-level characteristic of the tag's immediate-alert
        // service.
        tagtype[0] = 2;
        tagManager.writeCharacteristic(GattUuids.immediateAlertUuid, GattUuids.alertLevelUuid, tagtype);
    }

    boolean connectionLock = false;

    final void sendAction(String action) {
        Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * The manager is added to tags before connectTag runs, because connectTag finds it again by
     * address through findTagByAddress.
     */
    private void addTag(TagData tag) {
        ProximityTagManager tagManager = new ProximityTagManager(this);
        tags.add(tagManager);
        tagManager.setTag(tag);
        tagManager.setBluetoothAdapter(bluetoothAdapter);
        // A new tag starts its monitoring and has its ringtone loaded, then connects at once.
        tagManager.setMonitoring(true);
        tagManager.loadRingtone(this);
        connectTag(tag.getAddress());
    }

    /**
     * A known address is reconnected, and a new one gets a manager. An empty list takes the same
     * path as an address that is not found.
     */
    public final void updateTag(TagData tag) {
        boolean tagExists = false;
        if (tags.size() != 0) {
            for (Object o : tags) {
                ProximityTagManager proximityTagManager = (ProximityTagManager) o;
                if (proximityTagManager.getTag().getAddress().equals(tag.getAddress())) {
                    tagExists = true;
                }
            }

            if (!tagExists) {
                addTag(tag);
            } else {
                connectTag(tag.getAddress());
            }
        } else {
            addTag(tag);
        }
    }

    /**
     * An unknown address is ignored. A known tag's manager is shut down in the same order as in
     * onUnbind before it leaves the list.
     */
    public final void removeTag(String address) {
        ProximityTagManager tagManager = findTagByAddress(address);
        if (tagManager != null) {
            tagManager.stopRingtone();
            tagManager.cancelCallbacks();
            tagManager.closeGatt();
            tags.remove(tagManager);
        }
    }

    /**
     * Changes only managers already in tags; tags added later are not affected by this call.
     */
    public final void setAutoConnect(boolean autoConnect) {
        for (Object proximityTagManager : tags) {
            ((ProximityTagManager) proximityTagManager).autoConnect = autoConnect;
        }
    }

    public final void setTagList(ArrayList tagList) {
        this.tagList = tagList;
    }

    public final void startMonitor() {
        // Each call creates a new BluetoothStateTask and posts it after one second.
        monitorTask = new BluetoothStateTask(this);
        handler.postDelayed(monitorTask, 1000);
    }

    public final void silenceTagByAddress(String address) {
        ProximityTagManager ptagManager = findTagByAddress(address);

        // Any exception is swallowed, including the NullPointerException from an unknown address.
        try {
            ptagManager.silenceTag();
        } catch (Exception e) {
        }
    }

    public final void startFinding(String address) {
        ProximityTagManager ptagManager = findTagByAddress(address);

        ptagManager.findTag();
    }

    /**
     * Registered in initialize for the connect-all action and unregistered in onUnbind.
     */
    private final BroadcastReceiver stateReceiver = new ServiceActionReceiver(this);
    BluetoothProfile.ServiceListener profileListener = new HeadsetServiceListener(this);
    BluetoothHeadset headset;

    private final BluetoothGattServerCallback gattServerCallback = new GattServerCallback(this);

    public final void openGattServer() {
        // Precondition: initialize must have set bluetoothManager. A second call replaces
        // gattServer without closing the previous server.
        gattServer = bluetoothManager.openGattServer(this, gattServerCallback);
        // Peers may write this characteristic without a response.
        BluetoothGattCharacteristic alertLevelCharacteristic = new BluetoothGattCharacteristic(GattUuids.alertLevelUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattService bluetoothGattService = new BluetoothGattService(GattUuids.immediateAlertUuid,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        bluetoothGattService.addCharacteristic(alertLevelCharacteristic);
        gattServer.addService(bluetoothGattService);
    }

    public final void closeGattServer() {
        // Does nothing when no server is open. Setting it to null afterwards makes the repeated
        // call in onUnbind harmless.
        if (gattServer != null) {
            // Cancels each managed tag's server-side connection only while the adapter is enabled.
            if (bluetoothAdapter.isEnabled()) {
                ProximityTagManager publicTagManager;
                for (Object btTagManager : tags) {
                    publicTagManager = (ProximityTagManager) btTagManager;
                    if (publicTagManager != null) {
                        gattServer.cancelConnection(publicTagManager.getDevice());
                    }
                }
            }
            try {
                // Waits 20 ms between cancelling connections and closing; an interrupt is printed
                // and closing still goes ahead.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            gattServer.close();
            gattServer = null;
        }
    }

    public final void resetTagByAddress(String address) {
        ProximityTagManager tagManager = findTagByAddress(address);

        // Exceptions, including those from an unknown address, are swallowed.
        try {
            tagManager.resetState();
        } catch (Exception e) {
        }
    }

    public final void loadRingtoneFor(String address) {
        // There is no null check, so the address must belong to a managed tag.
        ProximityTagManager tagManager = findTagByAddress(address);
        tagManager.loadRingtone(this);
    }
}
