package com.nortafen.sdk.support.logging;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's log: every message goes to each planted tree. Nothing is planted until logs are
 * enabled (see {@link Logs}).
 */
public final class Unilog {

    private static final String DEFAULT_TAG = UnikeyLogTags.UNIKEY_SDK;
    private static final List<Tree> trees = new CopyOnWriteArrayList<>();

    private Unilog() {
    }

    /**
     * A destination for log messages.
     */
    public static class Tree {
        public void log(int priority, String tag, String message, Throwable throwable) {
            String text = message != null ? message : "";
            if (throwable != null) {
                text = text + "\n" + Log.getStackTraceString(throwable);
            }
            Log.println(priority, tag, text);
        }
    }

    public static void plant(Tree tree) {
        trees.add(tree);
    }

    public static void uprootAll() {
        trees.clear();
    }

    private static void log(int priority, String tag, String message, Throwable throwable) {
        for (Tree tree : trees) {
            tree.log(priority, tag != null ? tag : DEFAULT_TAG, message, throwable);
        }
    }

    public static void v(String message) { log(Log.VERBOSE, null, message, null); }
    public static void v(Throwable throwable) { log(Log.VERBOSE, null, null, throwable); }
    public static void v(String tag, String message) { log(Log.VERBOSE, tag, message, null); }
    public static void v(String message, Throwable throwable) { log(Log.VERBOSE, null, message, throwable); }
    public static void v(String tag, Throwable throwable, String message) { log(Log.VERBOSE, tag, message, throwable); }
    public static void v(String tag, String message, Throwable throwable) { log(Log.VERBOSE, tag, message, throwable); }

    public static void d(String message) { log(Log.DEBUG, null, message, null); }
    public static void d(Throwable throwable) { log(Log.DEBUG, null, null, throwable); }
    public static void d(String tag, String message) { log(Log.DEBUG, tag, message, null); }
    public static void d(String message, Throwable throwable) { log(Log.DEBUG, null, message, throwable); }
    public static void d(String tag, Throwable throwable, String message) { log(Log.DEBUG, tag, message, throwable); }
    public static void d(String tag, String message, Throwable throwable) { log(Log.DEBUG, tag, message, throwable); }

    public static void i(String message) { log(Log.INFO, null, message, null); }
    public static void i(Throwable throwable) { log(Log.INFO, null, null, throwable); }
    public static void i(String tag, String message) { log(Log.INFO, tag, message, null); }
    public static void i(String message, Throwable throwable) { log(Log.INFO, null, message, throwable); }
    public static void i(String tag, Throwable throwable, String message) { log(Log.INFO, tag, message, throwable); }
    public static void i(String tag, String message, Throwable throwable) { log(Log.INFO, tag, message, throwable); }

    public static void w(String message) { log(Log.WARN, null, message, null); }
    public static void w(Throwable throwable) { log(Log.WARN, null, null, throwable); }
    public static void w(String tag, String message) { log(Log.WARN, tag, message, null); }
    public static void w(String message, Throwable throwable) { log(Log.WARN, null, message, throwable); }
    public static void w(String tag, Throwable throwable, String message) { log(Log.WARN, tag, message, throwable); }
    public static void w(String tag, String message, Throwable throwable) { log(Log.WARN, tag, message, throwable); }

    public static void e(String message) { log(Log.ERROR, null, message, null); }
    public static void e(Throwable throwable) { log(Log.ERROR, null, null, throwable); }
    public static void e(String tag, String message) { log(Log.ERROR, tag, message, null); }
    public static void e(String message, Throwable throwable) { log(Log.ERROR, null, message, throwable); }
    public static void e(Throwable throwable, String message) { log(Log.ERROR, null, message, throwable); }
    public static void e(String tag, Throwable throwable, String message) { log(Log.ERROR, tag, message, throwable); }
    public static void e(String tag, String message, Throwable throwable) { log(Log.ERROR, tag, message, throwable); }

    public static void wtf(String message) { log(Log.ASSERT, null, message, null); }
    public static void wtf(Throwable throwable) { log(Log.ASSERT, null, null, throwable); }
    public static void wtf(String tag, String message) { log(Log.ASSERT, tag, message, null); }
    public static void wtf(String message, Throwable throwable) { log(Log.ASSERT, null, message, throwable); }
    public static void wtf(String tag, Throwable throwable, String message) { log(Log.ASSERT, tag, message, throwable); }
    public static void wtf(String tag, String message, Throwable throwable) { log(Log.ASSERT, tag, message, throwable); }
}
