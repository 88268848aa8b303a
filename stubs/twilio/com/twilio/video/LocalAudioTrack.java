// Stand-in for the Twilio Video SDK (not served): the microphone track, kept as an on/off flag.
package com.twilio.video;

import android.content.Context;

public class LocalAudioTrack {
    private boolean enabled;

    private LocalAudioTrack(boolean enabled) { this.enabled = enabled; }

    public static LocalAudioTrack create(Context context, boolean enabled) { return new LocalAudioTrack(enabled); }

    public void enable(boolean enable) { enabled = enable; }

    public boolean isEnabled() { return enabled; }

    /** Frees the track, as the SDK's release does; a released track captures nothing. */
    public void release() { enabled = false; }
}
