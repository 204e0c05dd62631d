/*
 * Computes MD5 over a string's UTF-8 bytes as 32 hex digits, lower case in getMd5 and upper case
 * in getMD5.
 */
package com.pritatix.sdk.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class MD5Util {

    /**
     * 大写十六进制md5
     */
    public static String getMD5(String str) {
        return getMd5(str).toUpperCase();
    }

    /**
     * 小写十六进制md5
     */
    public static String getMd5(String str) {
        try {
            // A null input is hashed as the text "null" because of String.valueOf.
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(str).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns byte -1 into ff, and %02x pads 5 to 05.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
