/*
 * Provides a null-or-empty string check in which a string of only spaces counts as non-empty.
 */
package com.jalbero.smart.mobile.android.ioref.util;

import java.util.regex.Pattern;

public class StringUtils {

    private static Pattern digitPattern = Pattern.compile(".*(\\d).*");

    public static boolean isNullOrEmpty(String str) {
        return (str == null || str.equals(""));
    }
}
