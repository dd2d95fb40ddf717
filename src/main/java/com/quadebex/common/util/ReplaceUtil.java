package com.quadebex.common.util;

/**
 * String replacement helper.
 */
public class ReplaceUtil {
    /**
     * Replaces every occurrence of from in s by to.
     *
     * @param s the string
     * @param from the text to replace
     * @param to the replacement
     * @return the new string
     */
    public static String replace(String s, String from, String to) {
        if (s == null || from == null || from.length() == 0) return s;
        return s.replace(from, to);
    }
}
