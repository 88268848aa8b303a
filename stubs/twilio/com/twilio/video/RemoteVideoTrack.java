// Stand-in for the Twilio Video SDK (not served): a remote video track and the views it draws into.
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

public class RemoteVideoTrack {
    private final List<VideoView> renderers = new ArrayList<>();

    public void addRenderer(VideoView view) { renderers.add(view); }

    public void removeRenderer(VideoView view) { renderers.remove(view); }
}
