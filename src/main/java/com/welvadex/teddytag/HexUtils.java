package com.welvadex.teddytag;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Readable forms of GATT values and flags. Hex text is upper case with two digits a byte, so
 * {0x01, 0x2C} gives "012C"; no value gives "".
 */
final class HexUtils {
    private static final int[] PROPERTIES = {
        BluetoothGattCharacteristic.PROPERTY_BROADCAST, BluetoothGattCharacteristic.PROPERTY_READ,
        BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PROPERTY_WRITE,
        BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PROPERTY_INDICATE,
        BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE, BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS
    };
    private static final String[] PROPERTY_NAMES = {
        "BROADCAST", "READ", "WRITE_NO_RESPONSE", "WRITE", "NOTIFY", "INDICATE", "SIGNED_WRITE", "EXTENDED_PROPS"
    };
    private static final int[] PERMISSIONS = {
        BluetoothGattCharacteristic.PERMISSION_READ, BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED,
        BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM, BluetoothGattCharacteristic.PERMISSION_WRITE,
        BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED, BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM,
        BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED, BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED_MITM
    };
    private static final String[] PERMISSION_NAMES = {
        "READ", "READ_ENCRYPTED", "READ_ENCRYPTED_MITM", "WRITE", "WRITE_ENCRYPTED", "WRITE_ENCRYPTED_MITM",
        "WRITE_SIGNED", "WRITE_SIGNED_MITM"
    };

    private HexUtils() {
    }

    static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                hex.append(String.format("%02X", b & 0xFF));
            }
        }
        return hex.toString();
    }

    static String propertiesToString(int properties) {
        return flagsToString(properties, PROPERTIES, PROPERTY_NAMES);
    }

    static String permissionsToString(int permissions) {
        return flagsToString(permissions, PERMISSIONS, PERMISSION_NAMES);
    }

    static String writeTypeToString(int writeType) {
        switch (writeType) {
            case BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT:
                return "WRITE_TYPE_DEFAULT";
            case BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE:
                return "WRITE_TYPE_NO_RESPONSE";
            case BluetoothGattCharacteristic.WRITE_TYPE_SIGNED:
                return "WRITE_TYPE_SIGNED";
            default:
                return "UNKNOWN (" + writeType + ")";
        }
    }

    private static String flagsToString(int value, int[] flags, String[] names) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < flags.length; i++) {
            if ((value & flags[i]) != 0) {
                text.append(text.length() == 0 ? "" : "|").append(names[i]);
            }
        }
        return text.toString();
    }
}
