// Stand-in for the Twilio Video SDK (not served): another party in a room and what it tells its listener.
package com.twilio.video;

/**
 * Holds the listener a caller sets, but nothing in this stub ever calls it, so no track is
 * published, subscribed, enabled or disabled through it, unlike the Twilio SDK, which reports
 * these events to the listener.
 */
public class RemoteParticipant {
    public interface Listener {
        void onAudioTrackPublished(RemoteParticipant participant, RemoteAudioTrackPublication publication);
        void onAudioTrackUnpublished(RemoteParticipant participant, RemoteAudioTrackPublication publication);
        void onAudioTrackSubscribed(RemoteParticipant participant, RemoteAudioTrackPublication publication, RemoteAudioTrack track);
        void onAudioTrackUnsubscribed(RemoteParticipant participant, RemoteAudioTrackPublication publication, RemoteAudioTrack track);
        void onAudioTrackEnabled(RemoteParticipant participant, RemoteAudioTrackPublication publication);
        void onAudioTrackDisabled(RemoteParticipant participant, RemoteAudioTrackPublication publication);
        void onVideoTrackPublished(RemoteParticipant participant, RemoteVideoTrackPublication publication);
        void onVideoTrackUnpublished(RemoteParticipant participant, RemoteVideoTrackPublication publication);
        void onVideoTrackSubscribed(RemoteParticipant participant, RemoteVideoTrackPublication publication, RemoteVideoTrack track);
        void onVideoTrackUnsubscribed(RemoteParticipant participant, RemoteVideoTrackPublication publication, RemoteVideoTrack track);
        void onVideoTrackEnabled(RemoteParticipant participant, RemoteVideoTrackPublication publication);
        void onVideoTrackDisabled(RemoteParticipant participant, RemoteVideoTrackPublication publication);
    }

    private Listener listener;

    public void setListener(Listener listener) { this.listener = listener; }
}
