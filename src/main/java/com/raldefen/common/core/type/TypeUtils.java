/*
 * Converts values to text, giving ZonedDateTime a fixed ISO-8601 offset form and passing null
 * through unchanged.
 */
package com.raldefen.common.core.type;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class TypeUtils {

    /**
     * Null stays null. A ZonedDateTime is written as ISO-8601 text with its offset.
     */
    public static String toString(Object value) {
        // Dates go to the overload below, since ZonedDateTime.toString can append a bracketed zone
        // id.
        if (value instanceof ZonedDateTime) {
            return toString((ZonedDateTime) value);
        }
        return value == null ? null : value.toString();
    }

    public static String toString(ZonedDateTime value) {
        return value == null ? null : DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(value);
    }
}
