/*
 * Static logging helpers that write to the Android log under the tag LOCKSDK and prefix each
 * message with the calling class name. Every method checks isEnabled first, which returns false,
 * so no output is produced.
 */
package com.nortafen.sdk.residential;

@SuppressWarnings("WeakerAccess")
public class Log {

    private static boolean isEnabled() {
        return false;
    }

    public static void error(String msg) {
        if (isEnabled()) {
            // Index 3 skips the stack-trace calls and this method's own frame to reach its caller;
            // calling these helpers through another wrapper would shift the frame named.
            android.util.Log.e("LOCKSDK", Thread.currentThread().getStackTrace()[3].getClassName() + ": " + msg);
        }
    }

    public static void verbose(String msg) {
        if (isEnabled()) {
            android.util.Log.v("LOCKSDK", Thread.currentThread().getStackTrace()[3].getClassName() + ": " + msg);
        }
    }

    public static void info(String msg) {
        if (isEnabled()) {
            android.util.Log.i("LOCKSDK", Thread.currentThread().getStackTrace()[3].getClassName() + ": " + msg);
        }
    }

    public static void wtf(String msg, Throwable t) {
        if (isEnabled()) {
            android.util.Log.wtf("LOCKSDK", Thread.currentThread().getStackTrace()[3].getClassName() + ": " + msg, t);
        }
    }
}
