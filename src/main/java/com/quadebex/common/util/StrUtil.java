package com.quadebex.common.util;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * String helpers of the service and the viewer.
 */
public class StrUtil {
    /**
     * True for null or blank.
     *
     * @param s the string
     * @return whether it is blank
     */
    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    /**
     * Gives s, or d for null.
     *
     * @param s the string
     * @param d the default
     * @return s or d
     */
    public static String nvl(String s, String d) {
        return s == null ? d : s;
    }

    /**
     * Gives "" for null.
     *
     * @param s the string
     * @return s or ""
     */
    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * Decodes Base64 of UTF-8.
     *
     * @param s the encoded text
     * @return the text
     */
    public static String decodeBase64(String s) {
        if (isBlank(s)) return nullToEmpty(s);
        return new String(Base64.getMimeDecoder().decode(s.trim()), StandardCharsets.UTF_8);
    }

    /**
     * Decodes percent-encoded UTF-8.
     *
     * @param s the encoded text
     * @return the text
     */
    public static String decodePercent(String s) {
        if (isBlank(s)) return nullToEmpty(s);
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /**
     * Pads s with spaces on the right to n characters.
     *
     * @param s the string
     * @param n the length
     * @return the padded string
     */
    public static String rpad(String s, int n) {
        StringBuffer sb = new StringBuffer(nullToEmpty(s));
        while (sb.length() < n) sb.append(' ');
        return sb.toString();
    }
}
