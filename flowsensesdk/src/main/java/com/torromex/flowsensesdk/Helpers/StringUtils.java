/*
 * Null-safe string checks that differ only on blank text: "  " passes isNotEmpty but fails
 * isValid.
 */
package com.torromex.flowsensesdk.Helpers;

public class StringUtils {

    /**
     * True for any string that is not null and not "", blanks included.
     */
    public static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }

    /**
     * True for a string that is not null and holds more than white space.
     */
    public static boolean isValid(String value) {
        // trim strips every character up to U+0020, so e.g. "\t\n" counts as empty.
        return value != null && !value.trim().isEmpty();
    }
}
