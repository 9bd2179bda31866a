/*
 * Static helper holding a null-or-empty string check; it cannot be instantiated.
 */
package com.cz.cgm.clickboxserver.core;

public final class ServerUtils {

    private ServerUtils() {
    }

    public static boolean isNullOrEmpty(final String value) {
        return value == null || value.isEmpty();
    }
}
