package com.nortafen.sdk.support.logging;

/**
 * Turns the SDK's logging on and off, and names the user that later messages belong to.
 */
public final class Logs {

    private static String userId;

    private Logs() {
    }

    public static void enableLogs() {
        Unilog.uprootAll();
        Unilog.plant(new Unilog.Tree());
    }

    public static void disableLogs() {
        Unilog.uprootAll();
    }

    public static void setUserId(String id) {
        userId = id;
        Unilog.i(UnikeyLogTags.UNIKEY_SDK, "User: " + id);
    }
}
