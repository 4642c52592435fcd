/*
 * Stand-in for the recharge library's string helpers.
 */
package cn.m4399.recharge.utils.common;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtils {
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static int str2Int(String str, int defValue) {
        try {
            return Integer.parseInt(str.trim());
        } catch (RuntimeException e) {
            return defValue;
        }
    }

    /** Lower-case hex MD5 of the string's UTF-8 bytes. */
    public static String strToMd5(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
