/*
 * Plays a camera stream through the VXG MediaPlayer SDK and maps the player's notifications onto
 * the base controller's lifecycle hooks. play builds a config from the URL and opens the stream on
 * the main thread, showing the spinner until the player reports its first frame. CameraCallback
 * turns status codes into content-end, play-end, pause, play, error and start calls, and it is
 * also the callback for data delivery. doKill is cleared in onStart and set in onDestroy, and it
 * decides whether delivered data closes or plays the stream. stream must be assigned before play,
 * setViewMode or onDestroy runs.
 */
package com.ralrevio.virtualkeypad.controllers.video_controllers

import android.util.Log
import android.view.View
import com.ralrevio.virtualkeypad.logging.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import veg.mediaplayer.sdk.DebugGuard
import veg.mediaplayer.sdk.MediaPlayer
import veg.mediaplayer.sdk.MediaPlayerConfig
import java.nio.ByteBuffer

abstract class VXGCameraControllerInterface : CameraControllerInterface() {

    init {
        // Switches off the SDK's debug logging each time an instance is created.
        DebugGuard.LOG = false
    }

    lateinit var stream: MediaPlayer

    enum class State {
        LIVE,
        PLAYBACK,
        TO_PLAYBACK,
        TO_LIVE,
        ERROR,
        CLOSED,
    }

    open val callback: CameraCallback = CameraCallback()

    /**
     * The setter logs each transition. In this class only the PLP_CLOSE_SUCCESSFUL branch reads
     * the value.
     */
    var state: State = State.LIVE
        set(value) {
            Logger.log(Logger.Level.DEBUG, TAG, "State set to: $value")
            field = value
        }

    var doKill: Boolean = false

    override fun onStart() {
        super.onStart()
        doKill = false
    }

    override fun onPlayEnd() {
        super.onPlayEnd()
        Logger.log(Logger.Level.DEBUG, TAG, "Play End ${this.state}")
    }

    override fun onDestroy() {
        super.onDestroy()
        doKill = true
        // stream is lateinit, so destroying before it is assigned throws.
        stream.onDestroy()
    }

    /**
     * Subclasses can override this to change settings. The connection URL is applied last.
     */
    open fun configure(uri: String): MediaPlayerConfig {
        val config = MediaPlayerConfig()
        config.sslTLSVersion = 12
        config.licenseFileName = "vxg_key"
        config.aspectRatioMode = 1
        config.connectionDetectionTime = 3000
        config.connectionBufferingTime = 3000
        config.synchroEnable = 1
        config.synchroNeedDropVideoFrames = 1
        config.setConnectionUrl(uri)

        return config
    }

    override fun play(url: String?): CameraControllerInterface {
        if (url != null) {
            // Nothing happens if url or localScope is null, but this is still returned for
            // chaining.
            localScope?.launch(Dispatchers.Main) {
                val cfg: MediaPlayerConfig = configure(url)
                Log.i("MediaPlayer", "URL: $url")
                stream.Open(cfg, callback)
                // The stream stays invisible behind the spinner until the VRP_FIRSTFRAME status
                // swaps them.
                spinner.visibility = View.VISIBLE
                stream.visibility = View.INVISIBLE
                errorView.visibility = View.GONE
            }
        }
        return this
    }

    override fun setViewMode(showFullControls: Boolean) {
        if(isPlaying) {
            // Float division means 1920x1080 gives about 1.78, and a zero height yields Infinity
            // or NaN instead of throwing.
            val aspectRatio = stream.videoWidth.toFloat() / stream.videoHeight.toFloat()
            aspectRatioView.setAspectRatio(aspectRatio)
            stream.UpdateView()
        }

        controlsLayout?.apply {
            visibility = when (showFullControls) {
                true -> View.VISIBLE
                false -> View.GONE
            }
        }

    }

    open inner class CameraCallback: MediaPlayer.MediaPlayerCallback {
        override fun OnReceiveData(data: ByteBuffer?, datasize: Int, framepts: Long): Int {
            Logger.log(Logger.Level.DEBUG, TAG, "OnReceiveData called. $doKill")
            // Once onDestroy has set doKill, every later delivery closes the stream instead of
            // continuing playback.
            if (doKill) stream.Close()
            else stream.Play()
            return 0
        }

        override fun Status(status: Int): Int {
            val code = MediaPlayer.PlayerNotifyCodes.forValue(status)
            Logger.log(Logger.Level.DEBUG, TAG, "Status(${code.name}) called.")
            // The status is logged where it arrives, and the UI and lifecycle handling is posted
            // to Dispatchers.Main.
            localScope?.launch(Dispatchers.Main) {
                when (code) {
                    MediaPlayer.PlayerNotifyCodes.PLP_PLAY_SUCCESSFUL -> {}
                    // A last-frame notice and a no-data timeout below are handled the same way,
                    // through onContentEnd.
                    MediaPlayer.PlayerNotifyCodes.VRP_LASTFRAME -> {
                        Logger.log(Logger.Level.DEBUG, TAG,"Refreshing")
                        onContentEnd()
                    }
                    MediaPlayer.PlayerNotifyCodes.CP_ERROR_NODATA_TIMEOUT -> {
                        Logger.log(Logger.Level.DEBUG, TAG,"Refreshing")
                        onContentEnd()
                    }
                    MediaPlayer.PlayerNotifyCodes.CP_DISCONNECT_SUCCESSFUL -> {
                        onPlayEnd()
                    }
                    MediaPlayer.PlayerNotifyCodes.PLP_PLAY_PAUSE -> { onPlayPause() }
                    MediaPlayer.PlayerNotifyCodes.PLP_PLAY_PLAY -> { onPlayPlay() }
                    MediaPlayer.PlayerNotifyCodes.PLP_CLOSE_SUCCESSFUL -> {
                        // A successful close counts as the end of play only when the controller is
                        // already in ERROR.
                        if(state == State.ERROR) {
                            onPlayEnd()
                        }
                    }
                    MediaPlayer.PlayerNotifyCodes.CP_CONNECT_FAILED -> {
                        onError()
                    }
                    MediaPlayer.PlayerNotifyCodes.PLP_ERROR -> {
                        onError()
                    }
                    MediaPlayer.PlayerNotifyCodes.VRP_FIRSTFRAME -> {
                        // Uses the same width-to-height ratio as setViewMode, taken as soon as the
                        // first frame shows.
                        aspectRatioView.setAspectRatio(stream.videoWidth.toFloat() / stream.videoHeight.toFloat())
                        spinner.visibility = View.GONE
                        stream.visibility = View.VISIBLE
                        onPlayStart()
                    }
                    else -> {}
                }
            }
            return 0
        }
    }
}
