// Stand-in for the BLE NFC reader SDK's StringTool: bytes as lowercase hex, no separators.
package com.dk.bleNfc.Tool;

public class StringTool {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static String byteHexToSting(byte[] bytes) {
        if (bytes == null) return "";
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[2 * i] = HEX[(bytes[i] >> 4) & 0x0f];
            out[2 * i + 1] = HEX[bytes[i] & 0x0f];
        }
        return new String(out);
    }
}
