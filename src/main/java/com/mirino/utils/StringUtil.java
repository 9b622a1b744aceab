/*
 * Converts byte arrays to hex strings, and extracts the text after the last occurrence of a
 * separator.
 */
package com.mirino.utils;

public class StringUtil {

    private static final String UPPERCASE_HEX_STR = "0123456789ABCDEF";
    private static final String LOWERCASE_HEX_STR = "0123456789abcdef";

    /**
     * 将Bytes转换为16进制字符串，输出一个大写的16进制串
     */
    public static String toHexString(byte[] bytes) {
        return toHexString(bytes, true);
    }

    /**
     * 将Bytes转换为16进制字符串，第二个参数为true时，用大写输出，否则用小写输出
     */
    public static String toHexString(byte[] bytes, boolean uppercase) {
        // Null gives "", and so does an empty array.
        if (bytes == null) {
            return "";
        }
        StringBuilder s = new StringBuilder();
        String hexString = uppercase ? UPPERCASE_HEX_STR : LOWERCASE_HEX_STR;
        for (int i = 0; i < bytes.length; i++) {
            byte b = bytes[i];
            // The byte is promoted to int with sign extension, and masking with 0xF0 drops those
            // bits, so -1 (0xFF) yields index 15 twice and prints "FF"; each byte always gives
            // exactly two chars, high nibble first.
            s.append(hexString.charAt((b & 0xF0) >> 4));
            s.append(hexString.charAt(b & 0x0F));
        }
        return s.toString();
    }

    public static String getLastString(String uri, int separator) {
        // separator is a char value. Returns the text after its last occurrence, e.g. "a/b/c"
        // with '/' gives "c"; absent or final gives "".
        int pos = uri.lastIndexOf(separator);
        if (pos > -1 && pos < uri.length() - 1) {
            return uri.substring(pos + 1);
        } else {
            return "";
        }
    }
}
