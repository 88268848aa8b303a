/*
 * Shows a doorbell video call inside a given FrameLayout. At construction a VideoView is made to
 * fill the parent. show puts the device into voice-call audio mode, creates a microphone track and
 * connects to the named room with the token. Remote participants get a listener whose subscribed
 * video tracks render into that single VideoView. configureAudio saves the audio mode and mute
 * state when enabled and restores them when disabled, so enable and disable calls must pair. close
 * disconnects and releases the microphone track.
 */
package com.ralrevio.virtualkeypad.controllers.video_controllers

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.view.Gravity
import android.widget.FrameLayout
import com.twilio.video.ConnectOptions
import com.twilio.video.LocalAudioTrack
import com.twilio.video.LocalParticipant
import com.twilio.video.RemoteAudioTrack
import com.twilio.video.RemoteAudioTrackPublication
import com.twilio.video.RemoteParticipant
import com.twilio.video.RemoteVideoTrack
import com.twilio.video.RemoteVideoTrackPublication
import com.twilio.video.Room
import com.twilio.video.TwilioException
import com.twilio.video.Video
import com.twilio.video.VideoView
import org.jetbrains.anko.alert
import org.jetbrains.anko.matchParent

class DoorbellController(
        val activity: Activity,
        val parent: FrameLayout,
        val roomName: String,
        val token: String) {


    /**
     * Receives room events from Video.connect; on failure or disconnect it restores the saved
     * audio settings.
     */
    inner class RoomListener : Room.Listener {
        override fun onConnected(room: Room) {
            localParticipant = room.localParticipant

            // Only the first remote participant already in the room is attached
            for (participant in room.remoteParticipants) {
                addParticipant(participant)
                break
            }
        }

        /**
         * The track is released here, so a later close finds it null and skips the release.
         */
        override fun onConnectFailure(room: Room, e: TwilioException?) {
            activity.alert("Failed to connect").show()
            configureAudio(false)
            localAudioTrack?.release()
            localAudioTrack = null
        }

        override fun onDisconnected(room: Room, e: TwilioException?) {
            configureAudio(false)
        }

        override fun onParticipantConnected(room: Room, participant: RemoteParticipant) {
            addParticipant(participant)

        }

        override fun onParticipantDisconnected(room: Room, participant: RemoteParticipant) {

        }

        override fun onRecordingStarted(room: Room) {
        }

        override fun onRecordingStopped(room: Room) {
        }
    }

    /**
     * Only a listener is set here; tracks arrive later through ParticipantListener's subscribe
     * callbacks.
     */
    private fun addParticipant(participant: RemoteParticipant) {
        participant.setListener(ParticipantListener())
    }

    /**
     * Only video subscribe and unsubscribe have any effect, and each attaches or detaches the one
     * shared VideoView.
     */
    inner class ParticipantListener : RemoteParticipant.Listener {
        override fun onAudioTrackPublished(remoteParticipant: RemoteParticipant?, remoteAudioTrackPublication: RemoteAudioTrackPublication?) {
        }

        override fun onAudioTrackUnpublished(remoteParticipant: RemoteParticipant?, remoteAudioTrackPublication: RemoteAudioTrackPublication?) {
        }

        override fun onAudioTrackSubscribed(remoteParticipant: RemoteParticipant?, remoteAudioTrackPublication: RemoteAudioTrackPublication?, remoteAudioTrack: RemoteAudioTrack?) {

        }

        override fun onAudioTrackUnsubscribed(remoteParticipant: RemoteParticipant?, remoteAudioTrackPublication: RemoteAudioTrackPublication?, remoteAudioTrack: RemoteAudioTrack?) {

        }

        override fun onAudioTrackDisabled(remoteParticipant: RemoteParticipant?, remoteAudioTrackPublication: RemoteAudioTrackPublication?) {}

        override fun onAudioTrackEnabled(remoteParticipant: RemoteParticipant?, remoteAudioTrackPublication: RemoteAudioTrackPublication?) {}

        override fun onVideoTrackPublished(remoteParticipant: RemoteParticipant?, remoteVideoTrackPublication: RemoteVideoTrackPublication?) {

        }

        override fun onVideoTrackUnpublished(remoteParticipant: RemoteParticipant?, remoteVideoTrackPublication: RemoteVideoTrackPublication?) {

        }

        override fun onVideoTrackSubscribed(remoteParticipant: RemoteParticipant?, remoteVideoTrackPublication: RemoteVideoTrackPublication?, videoTrack: RemoteVideoTrack) {
            videoTrack.addRenderer(videoView)
        }

        override fun onVideoTrackUnsubscribed(remoteParticipant: RemoteParticipant?, remoteVideoTrackPublication: RemoteVideoTrackPublication?, videoTrack: RemoteVideoTrack) {
            videoTrack.removeRenderer(videoView)
        }

        override fun onVideoTrackDisabled(remoteParticipant: RemoteParticipant?, remoteVideoTrackPublication: RemoteVideoTrackPublication?) {

        }

        override fun onVideoTrackEnabled(remoteParticipant: RemoteParticipant?, remoteVideoTrackPublication: RemoteVideoTrackPublication?) {

        }

    }

    /**
     * Added to the parent in init and never removed by close.
     */
    private val videoView: VideoView = VideoView(parent.context)
    var audioManager: AudioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var room: Room? = null
    private var localParticipant: LocalParticipant? = null
    /**
     * Saved by configureAudio(true) and written back by configureAudio(false); it stays zero until
     * the first enable.
     */
    private var previousAudioMode: Int = 0
    private var previousMicrophoneMute: Boolean = false
    var localAudioTrack: LocalAudioTrack? = null
    /**
     * The setter reaches the track only once a room and a track exist. Before that the value is
     * just stored, and configureAudio applies it when the track is made.
     */
    var muteMic: Boolean = false
        set(mute) {
            field = mute

            if (room != null && localAudioTrack != null) {
                localAudioTrack!!.enable(!mute)
            }
        }

    init {
        // Starts muted. show creates the track enabled, then configureAudio disables it until
        // muteMic is set to false.
        muteMic = true
        videoView.layoutParams = FrameLayout.LayoutParams(matchParent, matchParent, Gravity.CENTER)
        parent.addView(videoView)
    }

    fun show() {
        // Routes the hardware volume keys to the voice-call stream.
        activity.volumeControlStream = AudioManager.STREAM_VOICE_CALL

        localAudioTrack = LocalAudioTrack.create(activity, true)
        // Must follow track creation, because configureAudio dereferences localAudioTrack with !!
        // to apply muteMic.
        configureAudio(true)


        val connectOptionsBuilder = ConnectOptions.Builder(token).roomName(roomName)

        // The microphone is the only published track; no local video is sent.
        connectOptionsBuilder.audioTracks(listOf(localAudioTrack))

        // room is set as soon as connect returns, so muteMic changes reach the track even before
        // onConnected.
        room = Video.connect(activity, connectOptionsBuilder.build(), RoomListener())
    }

    private fun configureAudio(enable: Boolean) {
        if (enable) {
            previousAudioMode = audioManager.mode
            // Request audio focus before making any device switch.
            audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)

            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION

            // The user's mute state is saved before the mic is unmuted, so the disable branch can
            // put it back.
            previousMicrophoneMute = audioManager.isMicrophoneMute
            audioManager.isMicrophoneMute = false

            localAudioTrack!!.enable(!muteMic)

        } else {
            // The speakerphone is forced off instead of being restored, because its earlier state
            // is not saved.
            audioManager.isSpeakerphoneOn = false
            audioManager.mode = previousAudioMode
            audioManager.abandonAudioFocus(null)
            audioManager.isMicrophoneMute = previousMicrophoneMute

        }
    }

    fun close() {
        // close does not call configureAudio; audio is restored when onDisconnected fires for this
        // room.
        if (room != null) room!!.disconnect()
        room = null
        // The safe call covers a track that onConnectFailure already released or that show never
        // created.
        localAudioTrack?.release()
        localAudioTrack = null

    }
}
