/*
 * Decodes a hex string into text, two hex digits per character, after removing all whitespace; for
 * example "41 42" becomes "AB".
 */
package com.pelratec.earphone.utils;

/**
 * 十六进制转ASCII码
 **/
public class StringToAscii {

    public static String hexToAscii(String hexStr) {
        // Odd lengths throw here; a pair that is not hex makes parseInt throw
        // NumberFormatException.
        hexStr = hexStr.replaceAll("\\s", "");
        if (hexStr.length() % 2 != 0) {
            throw new IllegalArgumentException("十六进制字符串长度必须为偶数");
        }

        StringBuilder result = new StringBuilder();
        for (int i = 0; i < hexStr.length(); i += 2) {
            String hexByte = hexStr.substring(i, i + 2); // 取两字符
            int asciiCode = Integer.parseInt(hexByte, 16); // 转10进制ASCII码
            result.append((char) asciiCode); // ASCII码→字符
        }
        return result.toString();
    }
}
