/*
 * Proximity states a tag can hold, kept as its proximity state.
 */
package com.welvadex.teddytag;

public enum ProximityStatus {
	PROXIMITY_DEVICE_READY,
	PROXIMITY_DEVICE_CONNECTING,
	PROXIMITY_DEVICE_CONNECTED,
	PROXIMITY_DEVICE_DISCONNECTED;
}
