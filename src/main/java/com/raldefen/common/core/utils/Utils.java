/*
 * Offers a null-coalescing helper that scans its arguments in order and returns the earliest
 * non-null one.
 */
package com.raldefen.common.core.utils;

public class Utils {

    /**
     * Returns the first value that is not null, or null when all of them are.
     */
    @SafeVarargs
    public static <T> T firstNotNull(T... values) {
        for (T value : values) {
            if (value != null) {
                return value;
            }
        }
        return null;
    }
}
