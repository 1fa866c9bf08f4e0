/*
 * Main screen of the tag app: it loads the stored tags from DeviceDbAdapter into the tags list,
 * shows them through DeviceListAdapter, and runs Bluetooth LE scans whose state drives the action
 * bar menu. onCreate opens the store, loads tags and schedules a delayed poll. onResume registers
 * two broadcast receivers once and binds DeviceBleService while Bluetooth is on. The package-level
 * helpers take a list position, reach that row through getRowView and restyle its signal bar,
 * symbol, name, progress bar and find button from the matching TagData. The receivers, scan
 * callback, service connection and dialog listeners are all built with this activity, and the
 * flags receiversRegistered and serviceBound tell onDestroy what to undo.
 */
package com.welvadex.teddytag;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class DeviceListActivity extends Activity {
    /**
     * Read by onCreateOptionsMenu to pick the scan or stop item; set by setScanning and cleared by
     * finishScan.
     */
    boolean isScanning = false;

    ListView tagListView;
    DeviceListAdapter adapter;
    private Handler handler;
    private Runnable scanRunnable;
    private ActionBar actionBar;
    BluetoothAdapter bluetoothAdapter;
    TagOptionsDialog optionsDialog;
    /**
     * Starts at 0 and is only read in onResume, where 0 or 2 makes each ready tag's alarm mode
     * reset to 0.
     */
    private int syncMode = 0;
    String[] recentLines; //Recent lines shown in the inbox-style notification
    /**
     * Becomes true once slot 5 of recentLines is filled; from then on showNotification shifts
     * lines instead of filling empty slots.
     */
    boolean recentListFull;
    /**
     * Holds the argument of the last scheduleScan call, stored for the TagPollRunnable it posts.
     */
    boolean scanRequested = false;
    /**
     * Guards onDestroy so it only unregisters receivers that onResume actually registered.
     */
    private boolean receiversRegistered = false;
    /**
     * Set right after bindService in onResume, so onDestroy only unbinds when a bind was made.
     */
    private boolean serviceBound = false;
    /**
     * Raw list of TagData; its index is the list position that every row helper takes. onCreate
     * replaces it with the store's tags.
     */
    ArrayList tags = new ArrayList();
    DeviceDbAdapter tagStore;
    DeviceBleService bleService;
    /**
     * Address matched against the tags when a ringtone pick comes back in onActivityResult.
     */
    String selectedAddress;
    private String deviceModel = Build.MODEL;
    private String deviceManufacturer = Build.MANUFACTURER;
    private int sdkVersion = android.os.Build.VERSION.SDK_INT;
    /**
     * The receivers, service connection and scan callback each get this activity, so they can call
     * back into its helpers.
     */
    private final BroadcastReceiver proximityReceiver = new DeviceUpdateReceiver(this);
    private final BroadcastReceiver gattReceiver = new GattEventReceiver(this);
    private final ServiceConnection serviceConnection = new DeviceServiceConnection(this);
    BluetoothAdapter.LeScanCallback leScanCallback = new ScanCallbackImpl(this);

    /**
     * Shows the link loss progress bar while a tag is not yet connected
     */
    void updateLinkLossProgress(int position) {
        View progressBar = getRowView(position).findViewById(R.id.progress_bar_linkloss);
        TagData tag = (TagData) tags.get(position);
        // The disconnected check comes first, so a disconnected tag hides the bar even before
        // isConnected is asked. Otherwise the bar shows only while the tag is not yet connected.
        if (tag.getProximityState() == ProximityStatus.PROXIMITY_DEVICE_DISCONNECTED) {
            progressBar.setVisibility(View.GONE);
        } else if (tag.isConnected()) {
            progressBar.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Picks the signal bar image from the RSSI and the alarm mode of the tag
     */
    void updateSignalStrength(int position, float rssi) {
        ImageView signalBar = getRowView(position).findViewById(R.id.signal_strength_bar);
        TagData tag = (TagData) tags.get(position);
        int alarmMode = tag.getAlarmMode();
        // Only a ready tag gets bars from the RSSI. The thresholds are strict, so -70 is not above
        // -65 but is above -75 and gives bar 4, while exactly -65 also gives bar 4. Below -87, bar
        // 1 is shown.
        if (tag.getDeviceState() == DeviceStatus.DEVICE_READY_TO_USE) {
            switch (alarmMode) {
                case 0:
                    if (rssi > -65.0) {
                        signalBar.setImageResource(R.drawable.signal_bar_off_5);
                        break;
                    }
                    if (rssi > -75.0) {
                        signalBar.setImageResource(R.drawable.signal_bar_off_4);
                        break;
                    }
                    if (rssi > -80.0) {
                        signalBar.setImageResource(R.drawable.signal_bar_off_3);
                        break;
                    }
                    if (rssi > -87.0) {
                        signalBar.setImageResource(R.drawable.signal_bar_off_2);
                        break;
                    }
                    signalBar.setImageResource(R.drawable.signal_bar_off_1);
                    break;
                case 1:
                    if (rssi > -65.0) {
                        signalBar.setImageResource(R.drawable.signal_bar_far_5);
                        break;
                    }
                    if (rssi > -75.0) {
                        signalBar.setImageResource(R.drawable.signal_bar_far_4);
                        break;
                    }
                    if (rssi > -80.0) {
                        signalBar.setImageResource(R.drawable.signal_bar_far_3);
                        break;
                    }
                    if (rssi > -87.0) {
                        signalBar.setImageResource(R.drawable.signal_bar_far_2);
                        break;
                    }
                    signalBar.setImageResource(R.drawable.signal_bar_far_1);
                    break;
                case 3:
                    if (rssi > -65.0) {
                        signalBar.setImageResource(R.drawable.signal_bar_near_5);
                        break;
                    }
                    if (rssi > -75.0) {
                        signalBar.setImageResource(R.drawable.signal_bar_near_4);
                        break;
                    }
                    if (rssi > -80.0) {
                        signalBar.setImageResource(R.drawable.signal_bar_near_3);
                        break;
                    }
                    if (rssi > -87.0) {
                        signalBar.setImageResource(R.drawable.signal_bar_near_2);
                        break;
                    }
                    signalBar.setImageResource(R.drawable.signal_bar_near_1);
                    break;
                // Alarm mode 2 or any other value leaves the current bar image as it is.
                default:
                    break;
            }
        } else if (tag.getSleepState() == 0) {
            signalBar.setImageResource(R.drawable.signal_bar_disabled_alt);
        } else {
            signalBar.setImageResource(R.drawable.signal_bar_sleep);
        }
    }

    /**
     * Symbols 1 to 8 each have a large image. Any other value keeps the old image, but the image
     * is still made clickable.
     */
    void setTagSymbol(int position, int symbol) {
        ImageView tagImage = getRowView(position).findViewById(R.id.img_tag);
        tagImage.setClickable(true);
        switch (symbol) {
            case 1:
                tagImage.setImageResource(R.drawable.teddy_blue_large);
                break;
            case 2:
                tagImage.setImageResource(R.drawable.teddy_orange_large);
                break;
            case 3:
                tagImage.setImageResource(R.drawable.phone_symbol_large);
                break;
            case 4:
                tagImage.setImageResource(R.drawable.backpack_symbol_large);
                break;
            case 5:
                tagImage.setImageResource(R.drawable.male_symbol_large);
                break;
            case 6:
                tagImage.setImageResource(R.drawable.female_symbol_large);
                break;
            case 7:
                tagImage.setImageResource(R.drawable.teddy_pink_large);
                break;
            case 8:
                tagImage.setImageResource(R.drawable.pet_symbol_large);
                break;
            default:
                break;
        }
    }

    void setTagName(int position, String name) {
        ((TextView) getRowView(position).findViewById(R.id.tag_name)).setText(name);
    }

    /**
     * Shows a tag row in its disabled look
     */
    void disableTagView(Integer position, TagData tag) {
        View row = getRowView(position);
        View findButton = row.findViewById(R.id.btn_find_tag);
        // A ringing tag keeps a clickable silence button and gets find tag flag 1, so
        // updateFindTagButton keeps showing silence for it.
        if (tag.getFindMeState() == 1) {
            tag.setFindTagFlag(1);
            findButton.setBackgroundResource(R.drawable.silent_me_btn_selector);
            findButton.setClickable(true);
        } else {
            findButton.setBackgroundResource(R.drawable.find_me_disable);
            findButton.setClickable(false);
        }
        View settingButton = row.findViewById(R.id.btn_setting);
        View connectButton = row.findViewById(R.id.btn_connect_tag);
        // Only tags without database state 1 swap the settings button for the connect button.
        if (tag.getDatabaseState() != 1) {
            settingButton.setVisibility(View.GONE);
            connectButton.setVisibility(View.VISIBLE);
        }
        // The symbol is read from the tags list at this position rather than from the tag
        // parameter. Symbols 1, 2 and 7 all share the one disabled teddy image.
        int symbol = ((TagData) tags.get(position)).getTagSymbol();
        ImageView tagImage = row.findViewById(R.id.img_tag);
        // The image stops being clickable, unlike setTagSymbol, which turns clicks back on.
        tagImage.setClickable(false);
        switch (symbol) {
            case 1:
                tagImage.setImageResource(R.drawable.teddy_disabled);
                break;
            case 2:
                tagImage.setImageResource(R.drawable.teddy_disabled);
                break;
            case 3:
                tagImage.setImageResource(R.drawable.phone_symbol_disabled);
                break;
            case 4:
                tagImage.setImageResource(R.drawable.backpack_symbol_disabled);
                break;
            case 5:
                tagImage.setImageResource(R.drawable.male_symbol_disabled);
                break;
            case 6:
                tagImage.setImageResource(R.drawable.female_symbol_disabled);
                break;
            case 7:
                tagImage.setImageResource(R.drawable.teddy_disabled);
                break;
            case 8:
                tagImage.setImageResource(R.drawable.pet_symbol_disabled);
                break;
            default:
                break;
        }
        optionsDialog.update();
    }

    /**
     * The yes button hands the address and tag to SleepModeConfirmListener; no goes to
     * SleepModeCancelListener.
     */
    void showSleepModeDialog(String address, TagData tag) {
        new AlertDialog.Builder(this).setTitle(getString(R.string.sleep_mode))
                .setMessage(getString(R.string.active_sleep_mode)).setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new SleepModeConfirmListener(this, address, tag))
                .setNegativeButton(android.R.string.no, new SleepModeCancelListener(this)).show();
    }

    /**
     * Posts a notification that also lists the most recent messages
     */
    void showNotification(String title, String text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setSmallIcon(getApplicationInfo().icon)
                .setAutoCancel(true).setContentTitle(title).setContentText(text);
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(title);
        String pendingLine = text;
        // Keeps the last six lines in recentLines, oldest first. Until the buffer is full, the
        // text goes into the first empty slot and pendingLine is cleared, so only one slot is
        // filled per call. Once full, each slot takes the next one and slot 5 takes the new text:
        // after lines A to F, a seventh line G leaves B to G.
        for (int i = 0; i < recentLines.length; i++) {
            if (!recentListFull) {
                if (recentLines[i] == null && pendingLine != null) {
                    recentLines[i] = pendingLine;
                    pendingLine = null;
                }
                if (i == 5 && recentLines[i] != null) {
                    recentListFull = true;
                }
            } else if (i == 5) {
                recentLines[i] = text;
                pendingLine = null;
            } else {
                recentLines[i] = recentLines[i + 1];
            }
            // Each of the six slots is added every call, oldest first, so the newest text is the
            // last line of the expanded notification.
            inboxStyle.addLine(recentLines[i]);
        }
        builder.setStyle(inboxStyle);
        Intent intent = new Intent(this, DeviceListActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        // With FLAG_ACTIVITY_SINGLE_TOP, tapping the notification reuses this activity when it is
        // already on top instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(DeviceListActivity.class);
        stackBuilder.addNextIntent(intent);
        // Request code 0 and flags 0 are passed to PendingIntent.getActivity for the tap action.
        builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(0, builder.build());
    }

    /**
     * Start and stop a BLE scan
     */
    final void setScanning(boolean enable) {
        if (enable) {
            // StopScanRunnable runs on the handler 10000 ms after the scan starts. Each enable
            // posts its own runnable.
            handler.postDelayed(new StopScanRunnable(this), 10000);
            isScanning = true;
            bluetoothAdapter.startLeScan(leScanCallback);
        } else {
            isScanning = false;
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
        // This makes the menu be rebuilt by onCreateOptionsMenu, which reads isScanning, so the
        // flag must already be set here.
        this.invalidateOptionsMenu();
    }

    /**
     * Is Bluetooth supported and enabled on the device?
     */
    private boolean isBluetoothEnabled() {
        // The adapter is fetched again from the BluetoothManager rather than taken from the field,
        // so the check gives the current state even before onCreate sets bluetoothAdapter.
        BluetoothManager bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * Registers a receiver that only takes broadcasts from this app and the system
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // The flag argument of registerReceiver exists only from API 33 (TIRAMISU); older levels
        // use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, filter);
        }
    }

    /**
     * The scan has ended, by its timeout or by a newly found tag
     */
    void finishScan() {
        // Unlike setScanning(false), this does not call stopLeScan; it only clears the flag and
        // rebuilds the menu.
        isScanning = false;
        invalidateOptionsMenu();
    }

    static boolean isSupportedDevice(String name) {
        // Case-sensitive substring test: "Teddy Tag" matches, "teddy tag" does not.
        return name.indexOf("Ardi") >= 0 || name.indexOf("Teddy") >= 0;
    }

    /**
     * Finds the index of a tag by its address, or null if it is not in the list
     */
    Integer findTagIndex(String tagAddress) {
        // Exact, case-sensitive address match; the first matching tag wins.
        for (int i = 0; i < tags.size(); i++) {
            TagData tag = (TagData) tags.get(i);
            if (tag.getAddress().equals(tagAddress)) return i;
        }

        return null;
    }

    /**
     * The row shown for a list position. A row scrolled out of view gets a fresh one from the
     * adapter, so a change to it shows nowhere and the row is built from its tag once in view.
     */
    View getRowView(int position) {
        // The list only holds views for visible rows, so the child index is the position minus the
        // first visible position: with row 3 first on screen, position 5 is child 2. A row off
        // screen makes getChildAt return null.
        View row = tagListView.getChildAt(position - tagListView.getFirstVisiblePosition());
        return row != null ? row : adapter.getView(position, null, tagListView);
    }

    /**
     * Shows the find button only when the tag is ready, bonded and connected
     */
    void updateFindTagButton(int position) {
        View findButton = getRowView(position).findViewById(R.id.btn_find_tag);
        TagData tag = (TagData) tags.get(position);
        int findTagFlag = tag.getFindTagFlag();
        int noBuzzer = tag.getNoBuzzer();
        // Flag 0 shows the find button only when the tag is ready, has a buzzer, the phone is
        // bonded with it and it is connected; otherwise the button is hidden. Flag 1 shows the
        // silence button. Any other value leaves the button untouched.
        if (findTagFlag == 0) {
            // The && order means the bond state is only read for ready tags that have a buzzer.
            // getRemoteDevice rejects an address that is not a valid Bluetooth address with an
            // IllegalArgumentException.
            if (tag.getDeviceState() == DeviceStatus.DEVICE_READY_TO_USE && noBuzzer == 0
                    && bluetoothAdapter.getRemoteDevice(tag.getAddress()).getBondState() == BluetoothDevice.BOND_BONDED
                    && tag.isConnected()) {
                findButton.setVisibility(View.VISIBLE);
                findButton.setBackgroundResource(R.drawable.find_me_btn_selector);
                findButton.setClickable(true);
            } else {
                findButton.setVisibility(View.GONE);
                findButton.setBackgroundResource(R.drawable.find_me_disable);
                findButton.setClickable(false);
            }
        } else if (findTagFlag == 1) {
            findButton.setVisibility(View.VISIBLE);
            findButton.setBackgroundResource(R.drawable.silent_me_btn_selector);
            findButton.setClickable(true);
        }
    }

    /**
     * Same two images as the not-ready branch of updateSignalStrength, but the sleep state is
     * passed in rather than read from the tag.
     */
    void setSignalStrengthInactive(int position, int sleepState) {
        ImageView signalBar = getRowView(position).findViewById(R.id.signal_strength_bar);
        if (sleepState == 0) {
            signalBar.setImageResource(R.drawable.signal_bar_disabled_alt);
        } else {
            signalBar.setImageResource(R.drawable.signal_bar_sleep);
        }
    }

    /**
     * The message joins the remove_tag string, the name and " ?". The no button has no listener,
     * so it only closes the dialog.
     */
    void showRemoveTagDialog(String address, String name) {
        new AlertDialog.Builder(this).setTitle(getString(R.string.tag_remove_confirmation))
                .setMessage(getString(R.string.remove_tag) + name + " ?").setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new RemoveTagConfirmListener(this, address))
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Schedules a delayed poll for tags
     */
    void scheduleScan(boolean rescan) {
        scanRequested = rescan;
        // Each call posts a fresh TagPollRunnable 1500 ms later. An earlier post still runs;
        // onDestroy clears all of them through removeCallbacksAndMessages.
        scanRunnable = new TagPollRunnable(this);
        handler.postDelayed(scanRunnable, 1500);
    }

    void removeTag(String address) {
        // The Integer from findTagIndex is unboxed, so the address must be in tags; an unknown
        // address gives null and a NullPointerException.
        int index = findTagIndex(address);
        // Auto connect is turned off before the service is told to remove the tag.
        bleService.setAutoConnect(false);
        bleService.removeTag(address);
        adapter.removeDevice(index);
        // The adapter is told of the change and the views are redrawn, so rows shift up into the
        // removed slot.
        adapter.notifyDataSetChanged();
        tagListView.invalidateViews();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Request code 1 is also what onCreate uses to ask for Bluetooth; here a result
                // only counts as a ringtone pick when it carries data.
                case 1: {
                    if (data != null) {
                        final Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                        for (Object d : tags) {
                            TagData tag = (TagData) d;
                            if (tag.getAddress().equals(selectedAddress)) {
                                try {
                                    // If the picked URI extra is missing, uri.toString() throws
                                    // inside the try, so neither the tag nor the store changes,
                                    // yet the proximity check below still runs.
                                    tag.setRingtoneUri(uri.toString());
                                    tag.setRemoteType(0);
                                    tagStore.updateTag(tag);
                                } catch (final Exception e) {
                                    e.printStackTrace();
                                }
                                // The service reloads the tone for this address only when the
                                // tag's proximity state is not READY.
                                if (tag.getProximityState() != ProximityStatus.PROXIMITY_DEVICE_READY) {
                                    bleService.loadRingtoneFor(selectedAddress);
                                }
                                // Stops at the first tag with the selected address.
                                break;
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        } else if (resultCode == Activity.RESULT_CANCELED && !isBluetoothEnabled()) {
            // User chose not to enable Bluetooth.
            finish();
        }

        // The superclass still gets every result, including ones handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_main_activity);

        handler = new Handler();
        // Six slots, matching the fixed index 5 used by showNotification.
        recentLines = new String[6];
        recentListFull = false;

        if (!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // The dialog only closes the app when its button is pressed; onCreate keeps running
            // meanwhile.
            new AlertDialog.Builder(this).setTitle(getString(R.string.ble_not_supported)).setMessage(getString(R.string.ble_not_supported_description)).setNeutralButton(R.string.close_app, new FinishOnClickListener(this)).show();
        }
        // Check for Bluetooth support
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        if (bluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }
        if (!isBluetoothEnabled()) {
            // Ensures Bluetooth is available on the device and it is enabled.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Request code 1; a cancel with Bluetooth still off finishes the activity in
            // onActivityResult.
            startActivityForResult(enableBtIntent, 1);
        }

        tagStore = DeviceDbAdapter.getInstance();
        // The store must be opened before loadTags reads from it below.
        tagStore.open(getApplicationContext());

        actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setTitle(R.string.title_devices);

        tags = tagStore.loadTags();
        // The poll is posted before the adapter and list view exist, but it runs at least 1500 ms
        // later on this thread's looper, so onCreate has returned by then.
        scheduleScan(true);
        optionsDialog = new TagOptionsDialog(this);
        adapter = new DeviceListAdapter(this);
        tagListView = findViewById(R.id.tag_list);
        tagListView.setAdapter(adapter);
        // The options dialog is given an EmptyTagListener built with this activity.
        optionsDialog.setListener(new EmptyTagListener(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        // While scanning, the stop item shows and the refresh item carries an indeterminate
        // progress view; otherwise the scan item shows and the progress view is removed.
        if (!isScanning) {
            menu.findItem(R.id.menu_stop).setVisible(false);
            menu.findItem(R.id.menu_scan).setVisible(true);
            menu.findItem(R.id.menu_refresh).setActionView(null);
        } else {
            menu.findItem(R.id.menu_stop).setVisible(true);
            menu.findItem(R.id.menu_scan).setVisible(false);
            menu.findItem(R.id.menu_refresh).setActionView(R.layout.actionbar_indeterminate_progress);
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        // Drops every pending stop-scan and poll runnable, so none of them runs against the
        // torn-down list.
        handler.removeCallbacksAndMessages(null);
        adapter.clearDevices();
        optionsDialog.release();
        super.onDestroy();
        // A list closed before its first resume, or with Bluetooth off, has not registered or
        // bound them.
        if (receiversRegistered) {
            unregisterReceiver(proximityReceiver);
            unregisterReceiver(gattReceiver);
        }
        if (serviceBound) {
            unbindService(serviceConnection);
        }
        // References are cleared after receivers and service are released.
        bleService = null;
        tagStore = null;
        optionsDialog = null;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean handled = true;
        // With no Bluetooth adapter, every key is reported as handled and the superclass is never
        // called.
        if (bluetoothAdapter != null) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Back sends the task to the background instead of finishing, so the activity and
                // its registered receivers stay alive.
                moveTaskToBack(true);
            } else {
                handled = super.onKeyDown(keyCode, event);
            }
        }
        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_scan:
                setScanning(true);
                break;
            case R.id.menu_stop:
                setScanning(false);
                break;
        }
        // Any item, including ones not listed here, is reported as handled.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each pause stops the scan and calls stopLeScan, even when no scan is running.
        setScanning(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first filter goes to gattReceiver and holds connection, bond and ACL events; the
        // second goes to proximityReceiver and holds alarm, symbol, name, remove, find, data,
        // ringtone and sleep actions.
        final IntentFilter gattIntentFilter = new IntentFilter();
        gattIntentFilter.addAction("com.arditech.findmystuff.ACTION_GATT_CONNECTING");
        gattIntentFilter.addAction("com.arditech.findmystuff.ACTION_GATT_CONNECTED");
        gattIntentFilter.addAction("com.arditech.findmystuff.ACTION_GATT_DISCONNECTED");
        gattIntentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        gattIntentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        gattIntentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        gattIntentFilter.addAction("com.arditech.findmystuff.ACTION_GATT_SERVICES_DISCOVERED");
        gattIntentFilter.addAction("com.arditech.findmystuff.ACTION.GATT_READY");
        gattIntentFilter.addAction("com.arditech.findmystuff.ACTION_GATT_STOP_SCAN");
        gattIntentFilter.addAction("com.arditech.findmystuff.ACTION_GATT_CONNECT_TAG");
        gattIntentFilter.addAction("com.arditech.findmystuff.ACTION_GATT_LOCK_CONNECTION");
        gattIntentFilter.addAction("com.arditech.findmystuff.ACTION_GATT_UNLOCK_CONNECTION");

        final IntentFilter broadCastIntentFilter = new IntentFilter();
        broadCastIntentFilter.addAction("com.arditech.findmystuff.ACTION_GATT_PROXIMITY_ALARM_ON");
        broadCastIntentFilter.addAction("com.arditech.findmystuff.ACTION_GATT_PROXIMITY_ALARM_OFF");
        broadCastIntentFilter.addAction("com.arditech.findmystuff.ACTION_TAG_SYMBOL_CHANGED");
        broadCastIntentFilter.addAction("com.arditech.findmystuff.ACTION_CHANGE_TAG_NAME");
        broadCastIntentFilter.addAction("com.arditech.findmystuff.ACTION_REMOVE_TAG");
        broadCastIntentFilter.addAction("com.arditech.findmystuff.ACTION_GATT_FIND_ME");
        broadCastIntentFilter.addAction("com.arditech.findmystuff.ACTION_DATA_AVAILABLE");
        broadCastIntentFilter.addAction("com.arditech.findmystuff.ACTION_STOP_RINGTONE");
        broadCastIntentFilter.addAction("com.arditech.findmystuff.ACTION_ACTIVATE_SLEEP_MODE");
        // Registered on the first resume and kept until onDestroy, so the list hears its tags in
        // the background too and a later resume adds no second delivery.
        if (!receiversRegistered) {
            registerAppReceiver(gattReceiver, gattIntentFilter);
            registerAppReceiver(proximityReceiver, broadCastIntentFilter);
            receiversRegistered = true;
        }

        // With the service already set, each ready tag has its remote type reset to 0, and its
        // alarm mode to 0 when syncMode is 0 or 2.
        if (bleService != null) {
            for (Object d : tags) {
                TagData tag = (TagData) d;
                if (tag.getDeviceState() == DeviceStatus.DEVICE_READY_TO_USE) {
                    if (syncMode == 0 || syncMode == 2) {
                        tag.setAlarmMode(0);
                    }
                    tag.setRemoteType(0);
                }
            }
        } else { //Initialize Bluetooth
            // The service is bound only while Bluetooth is on; with it off, nothing is bound and
            // serviceBound stays false.
            if (isBluetoothEnabled()) { //bluetooth is enabled on phone
                Intent service = new Intent(this, DeviceBleService.class);
                bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
                serviceBound = true;
            }
        }

        // An empty tag list starts a scan on every resume, so a new user sees nearby tags without
        // pressing scan.
        if (tags.size() == 0) {
            setScanning(true);
        }
    }
}
