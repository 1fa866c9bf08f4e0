/*
 * Holds one tag's settings and live state as plain fields with getters and setters. The BLE
 * callbacks write its signal, connection and alarm fields, and the option dialogs change its
 * symbol and database state. Only eight settings travel through a Parcel; writeToParcel and the
 * Parcel constructor handle them in the same order, with TagDataCreator as CREATOR. Five alarm
 * settings are fixed constants, and isConnected and isSoundEnabled are derived from stored fields.
 */
package com.welvadex.teddytag;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Data model representing a tag with attributes such as distance, signal strength, and notification settings.
 */
public final class TagData implements Parcelable {

    private String timestamp;
    private int alertLevel;
    private String ringtoneUri;
    private String customSymbol;
    /**
     * Held as a float; GattCallback stores the integer dBm reading as a float.
     */
    private float rssi;

    /**
     * Leaves every field at its default: 0, false or null, including both status enums.
     */
    public TagData() {
    }

    private int findTagFlag;
    private int batteryLevel;
    /**
     * Boxed so it can be null; clearLastValue sets it to null, so callers of getLastValue must
     * handle null.
     */
    private Integer lastValue;
    /**
     * Set from a battery service read in GattCallback and reset to 0 on disconnect.
     */
    private int timeout;
    /**
     * Null until first set, so isConnected is false for a new tag.
     */
    private ProximityStatus proximityState;
    /**
     * Null until first set; GattCallback sets DEVICE_FAILED_TO_CONNECT on disconnect.
     */
    private DeviceStatus deviceState;
    private int sleepState;
    /**
     * Set to 0 just before the tag is deleted from the database.
     */
    private int databaseState;
    /**
     * GattServerCallback acts on tag writes only when this is 0.
     */
    private int remoteType;
    /**
     * Set to 1 when the LE scan sees the tag.
     */
    private int rangeState;
    private int noBuzzer;
    private int proximityLevel;
    private String name;
    private String address;
    /**
     * Set to 1 both when the scan sees the tag and when the scan times out, so 1 alone does not
     * show which happened.
     */
    private int scannedState;
    /**
     * Set to a value from 1 to 5 by the five symbol click listeners.
     */
    private int tagSymbol;
    /**
     * Zeroed on scan timeout; isSoundEnabled is false while it is 0.
     */
    private int alertVolume;
    private boolean incomingCall;
    /**
     * GattServerCallback treats 1 as a ringing alarm that the next tag write silences by setting
     * this back to 0.
     */
    private int alarmMode;
    private int rssiThreshold;
    /**
     * Toggled between 0 and 1 by tag writes: 1 while the find-me ringtone plays.
     */
    private int findMeState;
    /**
     * False after connection and discovery, true after the link loss read; tag writes reach the
     * find-me alarm only while it is true.
     */
    private boolean proximityAlert;
    /**
     * Set true on every disconnect.
     */
    private boolean sleep;
    private boolean mapLoad;

    /**
     * Only name, address, proximityLevel, alertLevel, tagSymbol, customSymbol, ringtoneUri and
     * timestamp cross a Parcel. All other fields arrive as 0, false or null. The read order must
     * match writeToParcel exactly.
     */
    public TagData(Parcel parcel) {
        this.name = parcel.readString();
        this.address = parcel.readString();
        this.proximityLevel = parcel.readInt();
        this.alertLevel = parcel.readInt();
        this.tagSymbol = parcel.readInt();
        this.customSymbol = parcel.readString();
        this.ringtoneUri = parcel.readString();
        this.timestamp = parcel.readString();
    }

    public final int getSleepState() {
        return this.sleepState;
    }

    public final ProximityStatus getProximityState() {
        return this.proximityState;
    }

    public final DeviceStatus getDeviceState() {
        return this.deviceState;
    }

    public final void clearLastValue() {
        this.lastValue = null;
    }

    public final void setRssi(float value) {
        this.rssi = value;
    }

    public final void setProximityLevel(int value) {
        this.proximityLevel = value;
    }

    public final void setProximityState(ProximityStatus state) {
        this.proximityState = state;
    }

    public final void setDeviceState(DeviceStatus state) {
        this.deviceState = state;
    }

    public final void setName(String value) {
        this.name = value;
    }

    public final void setMapLoad(boolean value) {
        this.mapLoad = value;
    }

    public final String getName() {
        return this.name;
    }

    public final void setAddress(String value) {
        this.address = value;
    }

    public final void setIncomingCall(boolean value) {
        this.incomingCall = value;
    }

    public final void setAlertLevel(int value) {
        this.alertLevel = value;
    }

    public final String getAddress() {
        return this.address;
    }

    public final void setRingtoneUri(String value) {
        this.ringtoneUri = value;
    }

    public final void setProximityAlert(boolean value) {
        this.proximityAlert = value;
    }

    public final void setFindTagFlag(int value) {
        this.findTagFlag = value;
    }

    public final int getProximityLevel() {
        return this.proximityLevel;
    }

    public final void setTimestamp(String value) {
        this.timestamp = value;
    }

    public final void setSleep(boolean value) {
        this.sleep = value;
    }

    public final void setAlarmMode(int value) {
        this.alarmMode = value;
    }

    public final int getAlertLevel() {
        return this.alertLevel;
    }

    public final void setCustomSymbol(String value) {
        this.customSymbol = value;
    }

    public final void setRemoteType(int value) {
        this.remoteType = value;
    }

    public final String getRingtoneUri() {
        return this.ringtoneUri;
    }

    public final void setRssiThreshold(int value) {
        this.rssiThreshold = value;
    }

    public final String getTimestamp() {
        return this.timestamp;
    }

    public final void setRangeState(int value) {
        this.rangeState = value;
    }

    public final int getFindTagFlag() {
        return this.findTagFlag;
    }

    public final void setDatabaseState(int value) {
        this.databaseState = value;
    }

    public final int getAlarmMode() {
        return this.alarmMode;
    }

    public final void setScannedState(int value) {
        this.scannedState = value;
    }

    public final int getRemoteType() {
        return this.remoteType;
    }

    public final void setFindMeState(int value) {
        this.findMeState = value;
    }

    public final float getRssi() {
        return this.rssi;
    }

    public final void setTagSymbol(int value) {
        this.tagSymbol = value;
    }

    public final int getRssiThreshold() {
        return this.rssiThreshold;
    }

    public final void setBatteryLevel(int value) {
        this.batteryLevel = value;
    }

    public final int getRangeState() {
        return this.rangeState;
    }

    public final void setTimeout(int value) {
        this.timeout = value;
    }

    public final int getDatabaseState() {
        return this.databaseState;
    }

    public final void setAlertVolume(int value) {
        this.alertVolume = value;
    }

    public final int getScannedState() {
        return this.scannedState;
    }

    public final void setNoBuzzer(int value) {
        this.noBuzzer = value;
    }

    public final int getFindMeState() {
        return this.findMeState;
    }

    public final void setSleepState(int value) {
        this.sleepState = value;
    }

    public final int getTagSymbol() {
        return this.tagSymbol;
    }

    public final int getBatteryLevel() {
        return this.batteryLevel;
    }

    public final String getCustomSymbol() {
        return this.customSymbol;
    }

    public final int getTimeout() {
        return this.timeout;
    }

    public final Integer getLastValue() {
        return this.lastValue;
    }

    public final int getNoBuzzer() {
        return this.noBuzzer;
    }

    /**
     * Compares with the enum constant, so a null state gives false.
     */
    public final boolean isConnected() {
        return this.proximityState == ProximityStatus.PROXIMITY_DEVICE_CONNECTED;
    }

    /**
     * A tag that a scan missed (alert volume 0) stays quiet.
     */
    public final boolean isSoundEnabled() {
        return this.alertVolume != 0;
    }

    /**
     * The alarm settings below have no stored field: every tag sounds on link loss, silences its
     * range alarm back in range and stops its ringtone after its count.
     */
    public final int getAutoSilence() {
        return 1;
    }

    public final int getAlarmLatch() {
        return 0;
    }

    public final int getAlertMode() {
        return 0;
    }

    public final int getDisconnectAlert() {
        return 1;
    }

    public final int getRingtoneRepeat() {
        return 0;
    }

    public final boolean isMapLoad() {
        return this.mapLoad;
    }

    @Override
    public final int describeContents() {
        // No file descriptors are written, so 0.
        return 0;
    }

    public final boolean isIncomingCall() {
        return this.incomingCall;
    }

    public final boolean isProximityAlert() {
        return this.proximityAlert;
    }

    public final boolean isSleep() {
        return this.sleep;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flag) {
        // Adding a field to the Parcel needs the same write here and read in the Parcel
        // constructor at the same position.
        parcel.writeString(this.name);
        parcel.writeString(this.address);
        parcel.writeInt(this.proximityLevel);
        parcel.writeInt(this.alertLevel);
        parcel.writeInt(this.tagSymbol);
        parcel.writeString(this.customSymbol);
        parcel.writeString(this.ringtoneUri);
        parcel.writeString(this.timestamp);
    }

    /**
     * Android looks up this public static field by name to rebuild TagData from a Parcel.
     */
    public static final Parcelable.Creator CREATOR = new TagDataCreator();
}
