// Stand-in for the Twilio Video SDK (not served): a joined room with no one else in it; leaving it
// reports onDisconnected.
package com.twilio.video;

import java.util.Collections;
import java.util.List;

public class Room {
    public interface Listener {
        void onConnected(Room room);
        void onConnectFailure(Room room, TwilioException e);
        void onDisconnected(Room room, TwilioException e);
        void onParticipantConnected(Room room, RemoteParticipant participant);
        void onParticipantDisconnected(Room room, RemoteParticipant participant);
        void onRecordingStarted(Room room);
        void onRecordingStopped(Room room);
    }

    private final String name;
    private final Listener listener;

    Room(String name, Listener listener) {
        this.name = name;
        this.listener = listener;
    }

    public String getName() { return name; }

    public LocalParticipant getLocalParticipant() { return null; }

    public List<RemoteParticipant> getRemoteParticipants() { return Collections.emptyList(); }

    public void disconnect() {
        listener.onDisconnected(this, null);
    }
}
