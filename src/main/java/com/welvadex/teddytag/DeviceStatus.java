/*
 * Stages of a tag's Bluetooth connection, stored as its device state.
 */
package com.welvadex.teddytag;

public enum DeviceStatus {
	DEVICE_READY_TO_CONNECT,
	DEVICE_FAILED_TO_CONNECT,
	DEVICE_DISCONNECTED_BY_USER,
	DEVICE_SERVICE_DISCOVERED,
	DEVICE_READY_TO_USE,
	DEVICE_RSSI_READY;
}
