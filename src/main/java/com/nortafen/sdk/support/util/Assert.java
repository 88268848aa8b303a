package com.nortafen.sdk.support.util;

import com.nortafen.sdk.support.logging.Unilog;

/**
 * Reports a broken expectation in the log. Callers go on after it, so nothing is thrown.
 */
public final class Assert {

    private Assert() { }

    public static void that(boolean condition) {
        if (!condition) never();
    }

    public static void that(boolean condition, Throwable reason) {
        if (!condition) never(reason);
    }

    public static void notNull(Object value) {
        if (value == null) never(new NullPointerException("Expected a value"));
    }

    public static void never() {
        never(new IllegalStateException("Assertion failed"));
    }

    public static void never(Throwable reason) {
        Unilog.wtf(reason);
    }
}
