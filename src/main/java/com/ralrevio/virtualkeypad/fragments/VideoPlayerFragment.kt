/*
 * Plays one video from a URL inside a retained fragment, using ExoPlayer to render onto a
 * SurfaceView held in an aspect-ratio frame. onCreateView binds the views, wires the play, seek
 * and close controls, shows a spinner and calls play(). play() swaps in a fresh player, and its
 * listener resizes the frame, reveals the controls and starts the polling timer once ready, or
 * schedules a retry after an error. setUrl and showCloseButton only take effect if called before
 * the view is created, and setCancelAction must run before close is tapped.
 */
package com.ralrevio.virtualkeypad.fragments

import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.ralrevio.virtualkeypad.R
import org.jetbrains.anko.find
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.managers.SpinnerManager
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util

class VideoPlayerFragment: Fragment() {
    internal lateinit var videoView: SurfaceView
    internal lateinit var videoFrame: AspectRatioFrameLayout
    internal var player: SimpleExoPlayer? = null
    private var url: String? = null
    internal lateinit var playButton: ImageView
    internal lateinit var controlBar: View
    internal var bar: SeekBar? = null
    internal lateinit var cancelAction: () -> Unit
    private var showCloseButton = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps this instance, with its player, url and flags, across configuration changes;
        // onCreateView still runs again, and its play() call replaces the old player.
        this.retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.clip_view_fragment, container, false)
        // Runs on every view creation and overwrites any value from setUrl only when there
        // is a "url" argument.
        arguments?.getString("url")?.let { url = it }

        controlBar = view.find(R.id.control_bar)
        videoView = view.findViewById<View>(R.id.video) as SurfaceView
        
        videoFrame = view.findViewById<View>(R.id.video_frame) as AspectRatioFrameLayout

        // Placeholder 4:3 ratio until STATE_READY reports the real video size.
        videoFrame.setAspectRatio(1.33333334f)

        playButton = view.find(R.id.play_button)
        playButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Flips playback, so a playing video gets playWhenReady false and the next line
                // shows the play icon.
                player?.playWhenReady = player == null || !player!!.playWhenReady
                playButton.setImageResource(if (player!!.playWhenReady) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play)
            }

        })

        bar = view.find(R.id.seek_bar)
        bar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress set by code from the timer and listener also arrives here; without this
                // check each tick would seek the player to its own position.
                if (!fromUser)
                    return;

                player!!.seekTo(progress.toLong())
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })

        val closeButton = view.findViewById<View>(R.id.close_button) as TextView
        closeButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                cancelAction()
            }
        })

        if (showCloseButton) {
            closeButton.visibility = View.VISIBLE
        }


        // The spinner stays until the listener unspins it on STATE_READY.
        SpinnerManager.spin(videoView)

        play()

        return view
    }

    fun showCloseButton() {
        showCloseButton = true
    }

    fun setCancelAction(c: () -> Unit) {
        cancelAction = c
    }

    interface ClickHandler {
        fun click()
    }

    /**
     * Releasing the previous player first leaves only one live instance, whether called from
     * onCreateView or from an error retry.
     */
    fun play() {
        player?.release()
        player = ExoPlayerFactory.newSimpleInstance(requireContext())
        player?.setVideoSurfaceView(videoView)
        val uri = Uri.parse(url)
        val dataSourceFactory = DefaultDataSourceFactory(requireContext(), Util.getUserAgent(requireContext(), getString(R.string.app_name)))
        val videoSource = ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri)

        // Playback begins as soon as preparation reaches READY.
        player?.playWhenReady = true
        player?.addListener(object : Player.EventListener {
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                Logger.log(Logger.Level.DEBUG, "VideoPlayerFragment", "Playback State: " + playbackState)
                var height = player?.videoFormat?.height ?: 0
                var width = player?.videoFormat?.width ?: 0

                when (playbackState) {
                    Player.STATE_READY -> {
                        // For example, 1280x720 gives 1280/720 ≈ 1.78; an unknown or zero size
                        // falls back to a square 1.0.
                        videoFrame.setAspectRatio(if (height == 0 || width == 0) 1.0f else width.toFloat() / height)
                        controlBar.visibility = View.VISIBLE

                        SpinnerManager.unspin(videoView)

                        timer.start()
                    }

                    Player.STATE_ENDED -> {
                        // Rewinds on end, and with playWhenReady still set the clip plays again
                        // from the start.
                        player?.seekTo(0)
                    }
                }

                // The bar's range is in milliseconds, the same unit seekTo takes in the seek
                // listener.
                bar?.max = player?.duration?.toInt() ?: 0
                bar?.progress = player?.currentPosition?.toInt() ?: 0
            }

            override fun onPlayerError(error: ExoPlaybackException) {
                Logger.log(Logger.Level.DEBUG, "VideoPlayerFragmentError", error.message)
                // Retry playback after a short delay
                retryHandler.postDelayed(object : Runnable {
                    override fun run() {
                        play()
                    }

                }, 3000)
            }

        })
        player?.prepare(videoSource)
    }

    fun stop() {
        player?.stop()
    }

    fun setUrl(u: String) {
        url = u
    }

    override fun onDestroy() {
        super.onDestroy()

        // Drops pending retries so play() cannot run after the fragment is destroyed.
        retryHandler.removeCallbacksAndMessages(null)

        if (player != null) {
            player!!.release()
        }

        // Stops the 100 ms polling so ticks no longer touch the player or views.
        timer.cancel()
    }

    override fun onPause() {
        super.onPause()

        if (player != null) {
            // Pauses rather than stops, so the position is kept and playback resumes when play is
            // tapped.
            player!!.playWhenReady = false
        }
    }

    /**
     * Handler() binds to the looper of the thread that creates the fragment, so retries run on
     * that thread.
     */
    val retryHandler = Handler()

    // Keeps the seek bar and play button in sync with the player
    internal var timer = object : CountDownTimer(1000000000, 100) {
        // Left empty because the billion-millisecond countdown is practically never reached; only
        // the 100 ms ticks matter.
        override fun onFinish() {

        }

        override fun onTick(millisUntilFinished: Long) {
            if (bar != null && player != null) {
                // Position and duration are Long milliseconds truncated to Int to fit the SeekBar.
                bar!!.progress = player!!.currentPosition.toInt()
                bar!!.max = player!!.duration.toInt()

                playButton.setImageResource(if (player!!.playWhenReady) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play)
            }
        }
    }
}
