package com.garvovia.shared.utilities;

import java.util.Objects;

public final class ObjectUtils {
    private ObjectUtils() {
    }

    /** Null-safe equals; two nulls are equal. */
    public static boolean isEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
