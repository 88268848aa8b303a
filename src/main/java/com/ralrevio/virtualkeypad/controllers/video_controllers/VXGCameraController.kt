package com.ralrevio.virtualkeypad.controllers.video_controllers

import android.content.Context
import android.os.CountDownTimer
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.models.video_models.PlayableVideoStream
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.Minutes
import veg.mediaplayer.sdk.MediaPlayer

/**
 * Helper to display a PlayableVideoStream in the VXG media player
 * that handles live streaming and playback views.
 * Provides default layout and controls as well.
 */

abstract class VXGCameraController(parent: ViewGroup, open val channel: PlayableVideoStream) : VXGCameraControllerInterface() {
    val context = parent.context

    // time currently being viewed; null when live
    var currentViewTime : DateTime? = null

    // vibrator service
    var vibe : Vibrator? = null

    // paused state?
    var paused = false

    // how many minutes to jump to before showing the next frame?
    var minutesToJump = Minutes.ZERO

    // minutes added per jump click
    var JUMP_INTERVAL = Minutes.minutes(1)

    // how many days back do we allow date picking?
    val DAYS_AGO = 180

    // View for pause button
    var pauseView : TextView? = null

    // View for date
    var dateTimeView : TextView? = null

    // views for jump back and forward
    var jumpForwardView : View? = null // for convenience of spinner

    var jumpBackwardView : View? = null // for convenience of spinner

    // layout to collect live views
    var streamControlLayout : View? = null

    var dateLayout : View? = null

    // view for resolution buttons
    var resolutionView : View? = null

    // view for live exit button
    var liveView : View? = null

    // view for low res
    var lowResView : TextView? = null

    // view for high res
    var highResView : TextView? = null

    // timer for incrementing the current view time
    var timer : CountDownTimer

    // hides the stream controls after they are shown
    lateinit var controlsTimer : CountDownTimer

    // performs the pending jump once the user stops clicking
    private lateinit var buttonTimer : CountDownTimer

    abstract fun getDateTimeZone(): DateTimeZone?

    /**
     * The click listeners refer to timers assigned at the end of this block. This works because
     * the listeners run only after construction has finished.
     */
    init {
        try {
            // If the vibrator cannot be obtained, vibe stays null and every vibrate call is
            // skipped.
            vibe = VirtualKeypadApplication.instance.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        } catch (e : Exception) {

        }

        val layout = LayoutInflater.from(parent.context)
                .inflate(R.layout.stream_control_layout, parent, true)

        stream = layout.findViewById(R.id.media_player) as MediaPlayer

        spinner = layout.findViewById(R.id.spinner)
        errorView = layout.findViewById(R.id.error_view)

        aspectRatioView = layout.findViewById(R.id.aspect_ratio_view) as AspectRatioFrameLayout
        // 1.5 is a 3:2 frame.
        aspectRatioView.setAspectRatio(1.5F)

        streamControlLayout = layout.findViewById(R.id.stream_controls)

        aspectRatioView.setOnClickListener {
            // toggle the stream controls; the controls timer hides them again
            streamControlLayout?.visibility = if (streamControlLayout?.visibility == View.VISIBLE) {
                View.INVISIBLE
            } else {
                // The controls are shown again and hidden 2.5 s later by controlsTimer.
                controlsTimer.start()
                View.VISIBLE
            }
        }

        pauseView = layout.findViewById(R.id.pause_button) as TextView?
        pauseView?.let {
            it.setOnClickListener {
                paused = !paused

                if (paused) {
                    stream.Pause()
                } else {
                    stream.Play()
                }

                vibe?.vibrate(25);


                pauseView?.setText(if (paused) R.string.ionicon_ios7_play else R.string.ionicon_ios7_pause)
            }
        }

        liveView = layout.findViewById(R.id.live_button)
        liveView?.let {
            it.setOnClickListener { _ ->
                vibe?.vibrate(25)

                // After an error the stream is played again directly instead of going through
                // Close().
                if (state == State.ERROR) {
                    // stream closing is not necessary in this case
                    state = State.LIVE

                    this@VXGCameraController.play(channel.streamUrl)
                } else {
                    state = State.TO_LIVE
                    // Clearing the view time makes later jumps count from now, and the ticker
                    // stops advancing.
                    currentViewTime = null

                    stream?.Close()
                }
            }
        }

        jumpBackwardView = layout.findViewById(R.id.jump_back_view)

        val jumpback = jumpBackwardView?.findViewById<View>(R.id.jump_back_button)
        jumpback?.setOnClickListener {
            layout?.findViewById<View>(R.id.jump_back_spinner)?.visibility = View.VISIBLE

            vibe?.vibrate(25)

            // this determines the interval difference between each frame image
            minutesToJump = minutesToJump.minus(JUMP_INTERVAL)

            // jump back logic fires after user stops clicking
            controlsTimer.cancel()
            // Restarting the 1.5 s window on every click lets rapid clicks add up into one jump.
            // The controls timer is cancelled so the controls stay up while a jump is pending.
            buttonTimer.cancel()
            buttonTimer.start()
        }

        jumpForwardView = layout.findViewById(R.id.jump_forward_view)
        val jumpForwardButton = jumpForwardView?.findViewById<View>(R.id.jump_forward_button)
        jumpForwardButton?.setOnClickListener {
            layout?.findViewById<View>(R.id.jump_forward_spinner)?.visibility = View.VISIBLE

            vibe?.vibrate(25);

            // this determines the interval difference between each frame image
            minutesToJump = minutesToJump.plus(JUMP_INTERVAL)

            // jump forward logic fires after user stops clicking
            controlsTimer.cancel()
            buttonTimer.cancel()
            buttonTimer.start()
        }

        controlsLayout = layout.findViewById(R.id.controls_layout) as ViewGroup

        dateLayout = layout.findViewById(R.id.date_layout)
        dateLayout?.visibility = View.VISIBLE

        dateTimeView = layout.findViewById(R.id.date_view)
        dateTimeView?.setOnClickListener {
            showDateDialog()
        }

        resolutionView = layout.findViewById(R.id.resolution_layout)

        lowResView = layout.findViewById(R.id.low_res_button)
        lowResView?.setOnClickListener {
            vibe?.vibrate(25);

            // must set state for impending stream close
            channel.showHighRes = false

            state = State.TO_LIVE
            stream?.Close()
        }

        highResView = layout.findViewById(R.id.high_res_button)
        highResView?.setOnClickListener {
            vibe?.vibrate(25);

            // must set state for impending stream close
            channel.showHighRes = true

            state = State.TO_LIVE
            stream?.Close()
        }

        // the timer for incrementing the current view time
        timer = object : CountDownTimer(Long.MAX_VALUE, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                this@VXGCameraController.onTick()
            }
            override fun onFinish() {
            }
        }

        // 1.5 seconds after the last jump click, this timer performs the jump
        buttonTimer = object : CountDownTimer(1500, 1500) {
            override fun onTick(millisUntilFinished: Long) {

            }
            override fun onFinish() {
                // Clicks that cancel out, such as one back and one forward, give a net zero and
                // trigger no jump.
                if (minutesToJump == Minutes.ZERO) {
                    jumpBackwardView?.findViewById<View>(R.id.jump_back_spinner)?.visibility = View.GONE
                    jumpForwardView?.findViewById<View>(R.id.jump_forward_spinner)?.visibility = View.GONE
                    controlsTimer.start()
                    return
                }

                // The controls are hidden as the jump starts, since the jump clicks had cancelled
                // controlsTimer.
                streamControlLayout?.visibility = View.INVISIBLE

                // A null view time means live, so a jump counts from now in the camera's zone.
                // Starting live at 14:00, three back clicks give minutesToJump -3 and a playback
                // time of 13:57.
                currentViewTime = (currentViewTime ?: DateTime.now(getDateTimeZone()))
                        .plusMinutes(minutesToJump.minutes)

                playback()

                jumpBackwardView?.findViewById<View>(R.id.jump_back_spinner)?.visibility = View.GONE
                jumpForwardView?.findViewById<View>(R.id.jump_forward_spinner)?.visibility = View.GONE

                minutesToJump = Minutes.ZERO // reset
            }
        }

        // controlsTimer hides the stream controls after they are shown
        controlsTimer = object : CountDownTimer(2500, 1000) {
            override fun onTick(millisUntilFinished: Long) {

            }
            override fun onFinish() {
                streamControlLayout?.visibility = View.INVISIBLE
            }
        }
    }

    override fun onStart() {
        super.onStart()

        play(channel.streamUrl)
    }

    override fun onDestroy() {
        super.onDestroy()

        stream?.Close()
    }

    /**
     * Restart stream for lifecycle events such as critical errors, etc.
     */
    fun restart(refresh: Boolean = false) {
        uiTryTo {
            if (refresh) {
                channel.refresh()
            }

            // Playback restarts as playback. Every other state, including ERROR, restarts as live.
            state = if (state == State.PLAYBACK) { State.TO_PLAYBACK } else { State.TO_LIVE }

            stream?.Close()
        }
    }

    /**
     * Advances the current view time each second and shows it during playback.
     */
    open fun onTick() {
        // While live, currentViewTime is null and stays null, so only a playback time moves
        // forward.
        currentViewTime = currentViewTime?.plusSeconds(1)

        if (state == State.PLAYBACK) {
            dateTimeView?.text = currentViewTime?.toString("M/d h:mm:ss a")
        }
    }

    override fun onPlayStart() {
        super.onPlayStart()

        // The view-time ticker runs only while the stream plays; onPlayPause cancels it.
        timer.start()

        errorView?.visibility = View.GONE

        // acknowledge high res
        if (channel.showHighRes) {
            highResView?.setBackgroundResource(R.drawable.rounded_accent_button)
            highResView?.setTextColor(Colors.get(R.color.white))

            lowResView?.setBackgroundResource(R.drawable.rounded_accent_border)
            lowResView?.setTextColor(Colors.get(R.color.accent_text))
        } else {
            highResView?.setBackgroundResource(R.drawable.rounded_accent_border)
            highResView?.setTextColor(Colors.get(R.color.accent_text))

            lowResView?.setBackgroundResource(R.drawable.rounded_accent_button)
            lowResView?.setTextColor(Colors.get(R.color.white))
        }

        // The resolution buttons appear only for channels that support high res.
        resolutionView?.visibility = if (channel.supportsHighRes) View.VISIBLE else View.GONE

        // set display date based on state
        if (state == State.LIVE) {
            dateTimeView?.setText(R.string.live)

            liveView?.visibility = View.GONE
        } else if (state == State.PLAYBACK) {
            // The live button is offered only while viewing recorded time.
            liveView?.visibility = View.VISIBLE
        }
    }

    override fun onPlayPause() {
        super.onPlayPause()

        timer.cancel()
    }

    override fun onPlayPlay() {
        super.onPlayPlay()

        timer.start()
    }

    /**
     * Refreshes the channel and closes the stream after an error.
     */
    override fun onError() {
        super.onError()

        uiTryTo {
            state = State.ERROR

            channel.refresh()
            stream?.Close()
        }
    }

    /**
     * Refreshes the channel and restarts the stream when the content ends,
     * unless an error is already being handled.
     */
    override fun onContentEnd() {
        super.onContentEnd()

        // onError has already refreshed the channel and closed the stream, so restarting here
        // would repeat that work.
        if (state == State.ERROR) {
            return
        }

        restart(true)
    }

    // lets the user pick a playback date and time
    open fun showDateDialog() {
        val daysAgo : MutableList<DateTime> = arrayListOf()

        val midnight = DateTime.now(getDateTimeZone()).withTimeAtStartOfDay()
        // 0..179 gives DAYS_AGO (180) midnights, newest first, starting with today.
        for (dx in 0..(DAYS_AGO - 1)) {
            val dt = midnight.minusDays(dx)

            daysAgo.add(dt)
        }

        // by default, show now()
        val showTime = currentViewTime ?: DateTime.now(getDateTimeZone())
        // The !! throws if dateTimeView was not found in the layout.
        DialogHelper.dateTimeDialog(dateTimeView?.context!!, showTime, daysAgo,
                "E MM d", true, R.string.live_view).done { result ->
            dateTimeView?.text = result.toString("M/d h:mm:ss a")

            currentViewTime = result
            playback()
        }
    }

    /**
     * Play a requested playback stream mode
     */
    fun playback() {
        // if currentViewTime is within the last 5 seconds, go live
        if (currentViewTime?.isAfter(DateTime.now(getDateTimeZone()).minusSeconds(5)) == true) {
            // A time less than 5 seconds old counts as live. Picking now, or jumping forward past
            // now, returns to the live stream.
            state = State.TO_LIVE
            currentViewTime = null

            stream?.Close()
        }
        else {
            // The state is set before Close(), in the same order used for the live and resolution
            // buttons.
            state = State.TO_PLAYBACK
            stream?.Close()
        }
    }

}
