/*
 * Keeps a pan seek bar and a tilt seek bar in step with a camera's position, and uses them to move
 * it. start fetches the camera state once through CameraFirmwareManager, then initSliders maps the
 * camera's pan and tilt ranges onto the bars and installs release listeners. Each release turns
 * bar progress back into a firmware value and hands it to adjustSliders, which resends commands
 * until the reported state matches. setSliders is where the bars are shown, hidden and positioned
 * from camera.state. The running flag, set by start and cleared by stop, gates both polling loops.
 */
package com.ralrevio.virtualkeypad.controllers.video_controllers

import android.view.View
import android.widget.SeekBar
import com.ralrevio.virtualkeypad.ErrorHandler
import com.ralrevio.virtualkeypad.controllers.Controller
import com.ralrevio.virtualkeypad.helpers.ErrorLevel
import com.ralrevio.virtualkeypad.managers.CameraFirmwareManager
import com.ralrevio.virtualkeypad.models.video_models.VideoChannel
import kotlinx.coroutines.delay

class CameraSliderController(
    parent: ErrorHandler,
    holder: View,
    internal var panBar: SeekBar,
    internal var tiltBar: SeekBar,
    internal var camera: VideoChannel
) : Controller(parent) {
    override var errorLevel: ErrorLevel = ErrorLevel(parent.errorLevel)

    internal var holder: View? = holder

    internal var running = false
    internal var panMin = 0
    internal var panMax = 0
    internal var panRange = 0
    internal var tiltMin = 0
    internal var tiltMax = 0
    internal var tiltRange = 0

    internal var hideSliders = false
    /**
     * Hidden state the user flips by clicking the holder; while hideSliders is true the click
     * cannot flip it, so the bars stay hidden.
     */
    internal var toggleHideSliders = false
    /**
     * Set when the first pan range entry is non-negative; together with ceilingMount it decides
     * which range ends are swapped and whether tilt is mirrored.
     */
    internal var hikevision = false

    init {
        holder.setOnClickListener {
            if (!hideSliders) {
                toggleHideSliders = !toggleHideSliders
            }
            setSliders()
        }
    }

    fun start(hideSliders: Boolean) {
        // A second start while running is ignored, so the state fetch and listener setup happen
        // once per run.
        if (running) return
        this.hideSliders = hideSliders
        toggleHideSliders = hideSliders
        running = true
        uiTryTo {
            try {
                CameraFirmwareManager.getState(camera)
            } finally {
                // Runs even when getState throws, so the bars still get their ranges and
                // listeners; the exception still reaches uiTryTo.
                initSliders()
            }
        }
    }

    fun stop() {
        running = false
    }

    /**
     * Each public adjustSliders call bumps this, so an older retry chain sees a mismatched
     * generation on its next step and returns; only the latest drag keeps steering.
     */
    private var adjustGeneration = 0

    suspend fun adjustSliders(panValue: Int, tiltValue: Int) {
        adjustSliders(panValue, tiltValue, ++adjustGeneration)
    }

    private suspend fun adjustSliders(panValue: Int, tiltValue: Int, generation: Int, attempt: Int = 0, maxAttempts: Int = 10) {
        if (!running || generation != adjustGeneration || attempt >= maxAttempts) return
        CameraFirmwareManager.getState(camera)
        setSliders()
        // Sends tilt first, then pan, polling every 500 ms until the reported state matches both
        // values, at most maxAttempts times; stop() or a newer request cuts the loop short.
        if (camera.state!!.tilt == null || camera.state!!.tilt != tiltValue) {
            CameraFirmwareManager.tilt(camera, tiltValue)
        } else if (camera.state!!.pan != null && camera.state!!.pan == panValue) {
            return
        } else {
            CameraFirmwareManager.pan(camera, panValue)
        }
        delay(500)
        adjustSliders(panValue, tiltValue, generation, attempt + 1, maxAttempts)
    }

    /**
     * Refreshes the bars every 500 ms without sending commands, for at most maxAttempts rounds
     * (about 5 s by default), ending early once stop clears running.
     */
    suspend fun pollSliders(attempt: Int = 0, maxAttempts: Int = 10) {
        if (!running || attempt >= maxAttempts) return
        CameraFirmwareManager.getState(camera)
        setSliders()
        delay(500)
        pollSliders(attempt + 1, maxAttempts)
    }

    private fun setSliders() {
        // A zero panRange means no usable range was read, so the bars stay hidden and cannot be
        // dragged into the division by panRange in the listeners.
        if (panRange == 0 || camera.state == null || toggleHideSliders || hideSliders) {
            panBar.visibility = View.GONE
            tiltBar.visibility = View.GONE
        } else {
            panBar.visibility = View.VISIBLE
            tiltBar.visibility = View.VISIBLE

            camera.state?.pan?.let {
                // Progress is the distance from panMin; with panMin 180 and pan 90 it is 90, which
                // also works when the range ends are swapped.
                panBar.progress = Math.abs(panMin - it)
            }

            camera.state?.tilt?.let {
                tiltBar.progress = Math.abs(tiltMin - it)
            }
        }
    }

    private fun initSliders() {
        // With an empty panRange the limits stay as they were, zero at first, so both bars get max
        // 0 and setSliders hides them.
        if (camera.panRange.size > 0) {
            hikevision = camera.panRange[0] >= 0
            // Ceiling mounts always swap the tilt ends; the pan ends are swapped only when
            // hikevision is also set.
            if (camera.ceilingMount && hikevision) {
                tiltMin = camera.tiltRange[1]
                tiltMax = camera.tiltRange[0]
                panMin = camera.panRange[1]
                panMax = camera.panRange[0]
            } else if (camera.ceilingMount) {
                tiltMin = camera.tiltRange[1]
                tiltMax = camera.tiltRange[0]
                panMin = camera.panRange[0]
                panMax = camera.panRange[1]
            } else {
                tiltMin = camera.tiltRange[0]
                tiltMax = camera.tiltRange[1]
                panMin = camera.panRange[0]
                panMax = camera.panRange[1]
            }

            panRange = Math.abs(panMax - panMin)
            tiltRange = Math.abs(tiltMax - tiltMin)
        }

        // Max is set before setSliders below, because the bars clamp progress to their max.
        panBar.max = panRange
        tiltBar.max = tiltRange

        panBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar,
                progress: Int,
                fromUser: Boolean
            ) {
                // Stub
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                // Stub
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                val progress = seekBar.progress
                // Linear mapping from progress to position: with panMin 0, panMax 350 and progress
                // 175 it gives (350*175 + 0*175)/350 = 175; integer division truncates.
                val panValue = (panMax * progress + panMin * (panRange - progress)) / panRange

                val tilt = camera.state?.tilt
                uiTryTo {
                    // With no known tilt, pan is sent once; otherwise the loop holds the current
                    // tilt as its target, so only pan changes.
                    if (tilt == null) CameraFirmwareManager.pan(camera, panValue)
                    else adjustSliders(panValue, tilt)
                }
            }
        })

        tiltBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar,
                progress: Int,
                fromUser: Boolean
            ) {
                // Stub
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                // Stub
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                val progress = seekBar.progress
                var tiltValue = (tiltMax * progress + tiltMin * (tiltRange - progress)) / tiltRange

                // Ceiling-mounted cameras without a swapped range take the tilt mirrored
                if (camera.ceilingMount && !hikevision) {
                    // With tiltMin 0 and tiltMax -90, progress 30 maps to -30, and mirroring gives
                    // -90 + 0 - (-30) = -60.
                    tiltValue = (tiltMax + tiltMin) - tiltValue
                }

                uiTryTo {
                    // The current reported pan becomes the target, so only tilt moves; this needs
                    // both camera.state and its pan to be non-null.
                    adjustSliders(camera.state!!.pan!!, tiltValue)
                }
            }
        })

        setSliders()
    }
}
