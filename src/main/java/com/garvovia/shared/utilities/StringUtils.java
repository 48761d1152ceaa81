/*
 * String checks that accept null input without throwing.
 */
package com.garvovia.shared.utilities;

import java.util.Objects;

public final class StringUtils {
    private StringUtils() {
    }

    /** Case-sensitive equality; two nulls are equal. */
    public static boolean isEqual(String a, String b) {
        return Objects.equals(a, b);
    }

    /**
     * Whitespace-only strings such as " " count as non-empty.
     */
    public static boolean stringIsEmptyOrNull(String s) {
        return s == null || s.isEmpty();
    }
}
