/*
 * Static helper only; the private constructor keeps it from being instantiated.
 */
package com.welvadex.teddytag;

/**
 * Hex text of GATT values: upper case with two digits a byte, so {0x01, 0x2C} gives "012C"; no
 * value gives "".
 */
final class HexUtils {
    private HexUtils() {
    }

    static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                // Masking with 0xFF turns a negative byte into 0 to 255, so (byte) 0xF0 prints
                // "F0" and not a sign-extended "FFFFFFF0".
                hex.append(String.format("%02X", b & 0xFF));
            }
        }
        return hex.toString();
    }
}
