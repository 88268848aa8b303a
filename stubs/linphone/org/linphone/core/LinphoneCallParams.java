// Stand-in for the Linphone SIP library (not served): the settings of a call.
package org.linphone.core;

public class LinphoneCallParams {
    private boolean videoEnabled;
    private boolean lowBandwidth;

    public boolean getVideoEnabled() { return videoEnabled; }

    public void setVideoEnabled(boolean enabled) { videoEnabled = enabled; }

    public void enableLowBandwidth(boolean enable) { lowBandwidth = enable; }
}
