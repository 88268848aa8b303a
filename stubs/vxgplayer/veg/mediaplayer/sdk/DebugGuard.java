// Stand-in for the VXG media player SDK (not served): its log switch.
package veg.mediaplayer.sdk;

public class DebugGuard {
    public static boolean LOG = false;
}
