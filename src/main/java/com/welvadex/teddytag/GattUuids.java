/*
 * Holds standard Bluetooth GATT identifiers as strings, parses the ones the code uses into UUID
 * constants, and maps the strings to readable names for display. Lookup needs an exact string
 * match, and the stored keys are lowercase, so an uppercase UUID string gets the default name.
 */
package com.welvadex.teddytag;

import java.util.HashMap;
import java.util.UUID;

public final class GattUuids {
	public static String alertLevelCharacteristic = "00002a06-0000-1000-8000-00805f9b34fb";
	public static String batteryLevelCharacteristic = "00002a19-0000-1000-8000-00805f9b34fb";
	public static String txPowerLevelCharacteristic = "00002a07-0000-1000-8000-00805f9b34fb";

	public static String deviceNameCharacteristic = "00002a00-0000-1000-8000-00805f9b34fb";
	public static String appearanceCharacteristic = "00002a01-0000-1000-8000-00805f9b34fb";

	public static String txPowerService = "00001804-0000-1000-8000-00805f9b34fb";
	public static String immediateAlertService = "00001802-0000-1000-8000-00805f9b34fb";
	public static String linkLossService = "00001803-0000-1000-8000-00805f9b34fb";
	public static String batteryService = "0000180f-0000-1000-8000-00805f9b34fb";
	public static String genericAttributeService = "00001801-0000-1000-8000-00805f9b34fb";
	public static String genericAccessService = "00001800-0000-1000-8000-00805f9b34fb";
	public static String deviceInformationService = "0000180a-0000-1000-8000-00805f9b34fb";

	public static String clientConfigCharacteristic = "00002902-0000-1000-8000-00805f9b34fb";


	/**
	 * Parsed once at class load from the string fields above, which are set first. Reassigning a
	 * string field later changes neither these UUIDs nor the name map.
	 */
	public static final UUID alertLevelUuid = UUID.fromString(GattUuids.alertLevelCharacteristic);

	public static final UUID immediateAlertUuid = UUID.fromString(GattUuids.immediateAlertService);
	public static final UUID linkLossUuid = UUID.fromString(GattUuids.linkLossService);
	public static final UUID txPowerServiceUuid = UUID.fromString(GattUuids.txPowerService);
	public static final UUID txPowerLevelUuid = UUID.fromString(GattUuids.txPowerLevelCharacteristic);
	public static final UUID batteryServiceUuid = UUID.fromString(GattUuids.batteryService);
	public static final UUID batteryLevelUuid = UUID.fromString(GattUuids.batteryLevelCharacteristic);

	/**
	 * Keys are UUID strings and values are display names. The static block below fills it once,
	 * and afterwards it is only read.
	 */
	private static HashMap uuidNames = new HashMap();

	static {
		uuidNames.put(linkLossService, "Link Loss Service");
		uuidNames.put(immediateAlertService, "Immediate Alert");
		uuidNames.put(batteryService, "Battery Service");
		uuidNames.put(genericAttributeService, "Generic Attribute");
		uuidNames.put(genericAccessService, "Generic Access");
		uuidNames.put(deviceInformationService, "Device Information Service");
		uuidNames.put(txPowerService, "TX Power");
		uuidNames.put(alertLevelCharacteristic, "Alert Level");
		uuidNames.put(batteryLevelCharacteristic, "Battery Level");
		uuidNames.put(txPowerLevelCharacteristic, "TX Power");
		uuidNames.put(deviceNameCharacteristic, "Device Name");
		uuidNames.put(appearanceCharacteristic, "Appearance");
		// This characteristic has no field of its own, so its key is written out here.
		uuidNames.put("00002a29-0000-1000-8000-00805f9b34fb", "Manufacturer Name String");
		uuidNames.put(clientConfigCharacteristic, "Client Characteristic Configuration");
	}

	/**
	 * Returns the registered name for an exact match, otherwise defaultName. For example,
	 * lookupName(batteryService, "Unknown") gives "Battery Service", while a null or unlisted
	 * string gives "Unknown".
	 */
	public static String lookupName(String uuid, String defaultName) {
		String name = (String) uuidNames.get(uuid);
		return name != null ? name : defaultName;
	}
}
