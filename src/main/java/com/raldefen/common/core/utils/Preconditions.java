/*
 * Validates required string arguments and fails fast with a SystemException whose message names
 * the offending argument.
 */
package com.raldefen.common.core.utils;

import com.raldefen.common.core.exception.SystemException;

import org.apache.commons.lang3.StringUtils;

public class Preconditions {

    /**
     * Takes value, name pairs and throws SystemException naming the first blank value.
     */
    public static void assertNotBlank(String... valuesAndNames) {
        // Stepping by two visits values at even indexes; isBlank counts null, empty and
        // whitespace-only text as blank, and checking stops at the first blank one.
        for (int i = 0; i < valuesAndNames.length; i += 2) {
            if (StringUtils.isBlank(valuesAndNames[i])) {
                throw new SystemException(valuesAndNames[i + 1] + " must not be blank");
            }
        }
    }
}
