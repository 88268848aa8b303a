// Stand-in for the Crashlytics crash reporter (not served): there is no crash-report service
// here, so a log line is accepted and dropped.
package com.crashlytics.android;

public class Crashlytics {
    public static void log(String message) { }
}
