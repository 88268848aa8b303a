// Stand-in for the Twilio Video SDK (not served): what a room is joined with.
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

public class ConnectOptions {
    final String token;
    final String roomName;
    final List<LocalAudioTrack> audioTracks;

    private ConnectOptions(Builder b) {
        token = b.token;
        roomName = b.roomName;
        audioTracks = b.audioTracks;
    }

    public static class Builder {
        private final String token;
        private String roomName;
        private List<LocalAudioTrack> audioTracks = new ArrayList<>();

        public Builder(String token) { this.token = token; }

        public Builder roomName(String roomName) { this.roomName = roomName; return this; }

        public Builder audioTracks(List<LocalAudioTrack> tracks) { audioTracks = new ArrayList<>(tracks); return this; }

        public ConnectOptions build() { return new ConnectOptions(this); }
    }
}
