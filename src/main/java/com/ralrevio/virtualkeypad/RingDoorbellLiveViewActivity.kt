/*
 * Shows a live doorbell video feed by placing a SIP video call through the shared Linphone core
 * and rendering it on a surface view. On init, startLiveView binds a video window, picks a control
 * system and a video channel from the intent extras, starts the stream and calls the channel's
 * first SIP protocol. LinphoneListener then reacts to call states: it mutes audio, hides the
 * spinner once streams run, and tears down and leaves when the call ends. Every exit path ends the
 * calls, clears LinphoneManager.call and detaches the video window, then goes through leave().
 */
package com.ralrevio.virtualkeypad

import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.SurfaceView
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.Retry
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.LinphoneManager
import com.ralrevio.virtualkeypad.managers.LoginManager
import com.ralrevio.virtualkeypad.managers.SharedVideoManager
import com.ralrevio.virtualkeypad.models.video_models.ThirdPartyVideoChannel
import com.ralrevio.virtualkeypad.models.video_models.ThirdPartyVideoSipProtocol
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import org.linphone.core.LinphoneCall
import org.linphone.core.LinphoneCore
import org.linphone.core.LinphoneCoreListenerBase
import org.linphone.mediastream.video.AndroidVideoWindowImpl

class RingDoorbellLiveViewActivity : ExtendedActivity() {
    lateinit var spinner: ProgressBar
    lateinit var videoView: SurfaceView
    lateinit var hangUpButton: TextView
    /**
     * Created in startLiveView. Released and nulled both on call end and in onDestroy, so code
     * that reads it must allow null.
     */
    var videoWindow: AndroidVideoWindowImpl? = null

    override var contentViewId = R.layout.activity_ring_call_view
    override fun init() {
        // The activity is locked to landscape for the video.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        spinner = findViewById<View>(R.id.spinner) as ProgressBar
        videoView = findViewById<View>(R.id.video_surface) as SurfaceView
        hangUpButton = findViewById<View>(R.id.hang_up_button) as TextView
        // Hang-up ends every call on the shared core, not only this feed's, and then leaves.
        hangUpButton.setOnClickListener({
            LinphoneManager.core.terminateAllCalls()
            LinphoneManager.call = null
            leave()
        })

        startLiveView()
    }

    /**
     * Reattaches the window that onPause detached. Before startLiveView has created one, nothing
     * is bound.
     */
    override fun onResume() {
        super.onResume()
        videoWindow?.let {
            LinphoneManager.core.setVideoWindow(videoWindow)
        }
    }

    override fun onPause() {
        LinphoneManager.core.setVideoWindow(null)
        super.onPause()
    }

    /**
     * Repeats the call-end teardown so the core is left with no call, listener or window even when
     * the activity is destroyed before the call ends.
     */
    override fun onDestroy() {
        super.onDestroy()
        videoWindow?.release()
        videoWindow = null
        LinphoneManager.core.removeListener(mListener)
        LinphoneManager.core.terminateAllCalls()
        LinphoneManager.call = null
        LinphoneManager.core.setVideoWindow(null)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Routing back through the hang-up handler means the call is ended and leave's push-launch
        // navigation still runs.
        hangUpButton.performClick()
    }

    /**
     * One instance is kept so removeListener can remove the exact object that startLiveView added.
     */
    val mListener = LinphoneListener()
    val mVideoListenser = VideoListener()
    var callButtonClicked = false

    /**
     * Returns null and starts nothing when localScope is null. Otherwise the work runs as an async
     * coroutine.
     */
    fun startLiveView(): Deferred<Unit>? = localScope?.async {
        // This outer catch reports every exception, including any thrown by the inner handler's
        // cleanup, and leaves.
        try {
            LinphoneManager.configureLinphoneCore(LinphoneManager.core)

            videoView.visibility = View.VISIBLE

            val video = AndroidVideoWindowImpl(videoView, null, mVideoListenser)
            videoWindow = video
            // The window is bound before any call is placed, so video has a target as soon as
            // streams start.
            LinphoneManager.core.setVideoWindow(videoWindow!!)

            try {
                val extras = if (intent != null) intent.extras else null
                if (extras != null && extras.containsKey("SYSTEM_ID")) {
                    val systemId: Int? = extras.getInt("SYSTEM_ID")

                    LoginManager.switchToSystemUser(systemId)

                    // The system is switched only when none is selected or the menu is not awake.
                    // For example, with a current system and an awake menu, only
                    // switchToSystemUser takes effect.
                    if (ControlSystemsManager.currentSystem == null || MenuActivity.instance?.awake != true) {
                        val systems = ControlSystemsManager.systems
                        // A system already in the known map is selected directly. Otherwise it is
                        // set as a preset by id.
                        if (systems != null && systems[systemId] != null) {
                            if (systemId != null) {
                                ControlSystemsManager.setSystem(systemId)
                            }
                        } else if (systemId != null) {
                            ControlSystemsManager.setPresetSystem(systemId)
                        }
                    }
                }

                // The value stays 0 when no channel is found, and the catch below then reports the
                // failure without starting a stream.
                var channelId: Int = 0
                // An explicit video_device_id takes precedence over the shared doorbell. In both
                // cases only the first channel is used.
                if (extras != null && extras.containsKey("video_device_id")) {
                    val videoDeviceId = extras.getInt("video_device_id")
                    val device = SharedVideoManager.getVideoDevice(videoDeviceId)
                    if (device.channels.isNotEmpty())
                        channelId = device.channels[0].id
                } else {
                    val doorbell = SharedVideoManager.doorbell
                    if (doorbell != null && doorbell.channels.isNotEmpty())
                        channelId = doorbell.channels[0].id
                }
                if (channelId == 0)
                    throw IllegalStateException("No video channel available")

                // startStream goes through Retry, and the channel it yields supplies the protocols
                // to call.
                val channel: ThirdPartyVideoChannel = Retry { SharedVideoManager.startStream(channelId) }
                        .setDelay { 500 }
                        .setRetries(10)
                        .run()

                // Call the first SIP protocol offered by the channel; none found throws
                channel.protocols.first {
                    // A non-SIP protocol returns false, so first moves on. A SIP protocol places
                    // the call, registers the listener and exits the whole coroutine, so first
                    // never gets a true result.
                    when (it) {
                        is ThirdPartyVideoSipProtocol -> {
                            LinphoneManager.call(it.sipTo, it.sipFrom)
                            LinphoneManager.core.addListener(mListener)
                            return@async
                        }
                    }
                    return@first false
                }
            } catch (e: Exception) {
                // Covers a missing channel, stream failure and a channel with no SIP protocol. The
                // user sees the failure dialog, the call and window are torn down, and the
                // activity leaves.
                DialogHelper.confirm(this@RingDoorbellLiveViewActivity, getString(R.string.failed_to_access_doorbell))
                LinphoneManager.core.terminateAllCalls()
                LinphoneManager.call = null
                LinphoneManager.core.setVideoWindow(null)
                leave()
            }
        } catch (e: Exception) {
            // Failures here come before the inner try, so call teardown is left to onDestroy.
            DialogHelper.confirm(this@RingDoorbellLiveViewActivity, getString(R.string.failed_to_access_doorbell))
            leave()
        }
    }

    /**
     * When the activity was opened from a push with push=true, MainActivity is started before
     * finishing. Otherwise it just finishes.
     */
    fun leave() {
        intent?.extras?.let { extras ->
            if (extras.containsKey("push") && intent.getBooleanExtra("push", false)) {
                SharedVideoManager.launchedFromDoorbellPush = true
                val i = Intent(applicationContext, MainActivity::class.java)
                // NEW_TASK with CLEAR_TASK discards the existing task so MainActivity becomes its
                // root.
                i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(i)
            }
        }
        finish()
    }

    inner class VideoListener : AndroidVideoWindowImpl.VideoWindowListener {
        /**
         * When the renderer reports a ready surface, that surface replaces videoView and the
         * window is rebound to the core. A null surface is ignored.
         */
        override fun onVideoRenderingSurfaceReady(vw: AndroidVideoWindowImpl?, surface: SurfaceView?) {
            if (surface != null) {
                videoView = surface
                LinphoneManager.core.setVideoWindow(vw)
            }
        }

        override fun onVideoRenderingSurfaceDestroyed(vw: AndroidVideoWindowImpl?) {

        }

        override fun onVideoPreviewSurfaceReady(vw: AndroidVideoWindowImpl?, surface: SurfaceView?) {
        }

        override fun onVideoPreviewSurfaceDestroyed(vw: AndroidVideoWindowImpl?) {
        }
    }

    inner class LinphoneListener : LinphoneCoreListenerBase() {
        override fun callState(lc: LinphoneCore?, call: LinphoneCall?, cstate: LinphoneCall.State?, message: String?) {
            // Callbacks with any null argument are ignored.
            if (lc != null && call != null && cstate != null) {
                // Speaker off, the playback gain and the muted mic are applied at both outgoing
                // init and connect.
                if (cstate == LinphoneCall.State.OutgoingInit || cstate == LinphoneCall.State.Connected) {
                    LinphoneManager.core.enableSpeaker(false)
                    LinphoneManager.core.setPlaybackGain(-120.0f)
                    LinphoneManager.core.muteMic(true)
                }
                if (cstate == LinphoneCall.State.Connected) {
                    // Send DTMF
                    LinphoneManager.core.sendDtmf('2')
                } else if (cstate == LinphoneCall.State.StreamsRunning) {
                    // The spinner stays up until media streams are actually running.
                    spinner.visibility = View.GONE
                } else if (cstate == LinphoneCall.State.CallEnd || cstate == LinphoneCall.State.CallReleased) {
                    videoView.visibility = View.GONE
                    videoWindow?.let {
                        videoWindow?.release()
                        videoWindow = null
                    }
                    LinphoneManager.core.setVideoWindow(null)
                    LinphoneManager.core.removeListener(mListener)

                    leave()
                }
            }
        }
    }
}
