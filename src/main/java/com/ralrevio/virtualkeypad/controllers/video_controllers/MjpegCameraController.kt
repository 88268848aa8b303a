/*
 * Builds the viewer for one camera channel, whose frames are drawn into an ImageView, along with a
 * preset row and light, record and clips buttons. It wires that view to a stream controller and a
 * slider controller. The constructor lays out the view tree, creates CameraImageViewController
 * over the image and CameraSliderController over the scale frame and two seek bars, then reads
 * firmware state before setting up light, presets and buttons. The stream controller reports mode
 * changes: PLAYING leads to onPlayStart, which starts the sliders, and ERROR leads to onError.
 * onStart, onError and onContentEnd all go through resetStream, which stops the sliders, cancels
 * the stream and plays the channel's stream URL again.
 */
package com.ralrevio.virtualkeypad.controllers.video_controllers

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar

import com.ralrevio.virtualkeypad.ApplicationActivity
import com.ralrevio.virtualkeypad.ErrorHandler
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.helpers.Fonts
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.managers.CameraFirmwareManager
import com.ralrevio.virtualkeypad.managers.VideoManager
import com.ralrevio.virtualkeypad.models.video_models.VideoChannel
import com.ralrevio.virtualkeypad.views.HorizontalSeekBar
import com.ralrevio.virtualkeypad.views.ScaleSurfaceFrame
import com.ralrevio.virtualkeypad.views.VerticalSeekBar
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout

import org.jetbrains.anko.button
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.progressBar
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

/**
 * The activity must also implement ErrorHandler, because the constructor casts it to that type for
 * the slider controller and the cast throws otherwise.
 */
class MjpegCameraController(
    override val activity: ApplicationActivity, override val parent: ViewGroup, override val channel: VideoChannel ) : CameraControllerInterface(), FirstPartyCameraControllerInterface {

    /**
     * Assigned once at the end of the view build in init, so every use goes through a null-safe
     * call.
     */
    override var sliderController: CameraSliderController? = null
    /**
     * Assigned inside the view build, which runs before onModeChanged is registered further down
     * in init; play, onDestroy and resetStream all depend on it being set.
     */
    lateinit var streamController: CameraViewController<ImageView>
    lateinit var imageView: ImageView
    /**
     * Stays false until hideControls sets it, and no code here clears it again. Each later slider
     * start, including the one after every replay, passes true.
     */
    var hideSliders = false

    init {
        // Logs one analytics event for each controller constructed, not for each time playback
        // starts.
        Logger.log(Logger.Level.ANALYTICS, "Video", "View Camera Stream SecureCom")

        parent.verticalLayout {
            ankoView({ AspectRatioFrameLayout(it) }, 0) {

                this.setBackgroundColor(Colors.get(R.color.black))
                // Placeholder 3:2 ratio until playback starts. setViewMode then replaces it with
                // the image's own ratio, e.g. 640 x 480 gives 1.333.
                this.setAspectRatio(1.5f)

                // Children of this RelativeLayout are stacked in the order they are added, so the
                // spinner sits underneath and the sliders are drawn on top of the image and the
                // error picture.
                relativeLayout {
                    // The indeterminate progress bar fills the frame and is stored in spinner;
                    // this class does not touch it again after creating it.
                    spinner = progressBar {
                        isIndeterminate = true
                    }.lparams(matchParent, matchParent) {
                        addRule(RelativeLayout.CENTER_IN_PARENT)
                    }

                    // The frame that holds the image is passed to CameraSliderController as a
                    // plain View, so the sliders act on this frame rather than on the ImageView
                    // itself.
                    val scaleSurfaceFrame = ScaleSurfaceFrame(context)

                    addView(scaleSurfaceFrame, RelativeLayout.LayoutParams(matchParent, matchParent).apply {
                        addRule(RelativeLayout.CENTER_IN_PARENT)
                    })

                    with(scaleSurfaceFrame) {
                        // Layout params are set explicitly as RelativeLayout.LayoutParams filling
                        // the parent, rather than through an lparams block.
                        imageView = imageView().apply {
                            layoutParams = RelativeLayout.LayoutParams(matchParent, matchParent)
                        }

                        // Creating the stream controller here, during layout, is what makes the
                        // lateinit field safe to use in the listener registration at the end of
                        // init.
                        streamController = CameraImageViewController(imageView, channel)
                    }

                    // The error picture starts GONE, so it takes no space until something makes it
                    // visible.
                    errorView = imageView {
                        setImageResource(R.drawable.unable_to_load_image)
                        visibility = View.GONE
                    }.lparams(matchParent, matchParent)

                    // Both sliders start GONE and keep their margins of 25 dp from the frame
                    // edges.
                    val horizontalSlider = ankoView({ HorizontalSeekBar(it) }, 0) {
                        padding = dip(10)
                        visibility = View.GONE
                    }.lparams(matchParent, wrapContent) {
                        leftMargin = dip(25)
                        rightMargin = dip(25)

                        // The horizontal slider sits along the bottom edge and the vertical one
                        // along the start edge, so the two never overlap the same strip.
                        addRule(RelativeLayout.CENTER_HORIZONTAL)
                        addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    }

                    val verticalSlider = ankoView({ VerticalSeekBar(it) }, 0) {
                        padding = dip(10)
                        visibility = View.GONE
                    }.lparams(wrapContent, matchParent) {
                        topMargin = dip(25)
                        bottomMargin = dip(25)

                        addRule(RelativeLayout.CENTER_VERTICAL)
                        addRule(RelativeLayout.ALIGN_PARENT_START)
                    }

                    // The Anko-built bars are cast to SeekBar for the slider controller, which
                    // receives the channel so it can act on that camera.
                    sliderController = CameraSliderController(activity as ErrorHandler, scaleSurfaceFrame as View, horizontalSlider as SeekBar, verticalSlider as SeekBar, channel)
                }
            }.lparams(wrapContent, wrapContent) {
                // The centered aspect-ratio frame is kept in aspectRatioView so that setViewMode
                // can later replace the placeholder ratio.
                gravity = Gravity.CENTER
            }.run { aspectRatioView = this}

            // The whole controls column is kept in controlsLayout, and setViewMode switches it
            // between VISIBLE and GONE.
            verticalLayout {
                verticalLayout {
                    // Preset row: a caption over three equal cells with ids button1 to button3,
                    // each showing a crosshair icon above its number.
                    id = R.id.preset_layout

                    textView {
                        setText(R.string.hold_to_set)
                        isAllCaps = true
                    }.lparams(wrapContent, wrapContent) {
                        gravity = Gravity.CENTER
                    }

                    linearLayout {
                        verticalLayout {
                            id = R.id.button1
                            gravity = Gravity.CENTER

                            textView {
                                typeface = Fonts.dmpIcons
                                background = null
                                setPadding(5, 5, 5, 5)
                                isAllCaps = true
                                setText(R.string.dmpicon_crosshairs)
                                textSize = 27f
                                setTextColor(Colors.get(R.color.high_contrast_text))
                            }.lparams(wrapContent, wrapContent) {
                                gravity = Gravity.CENTER
                            }

                            textView {
                                background = null
                                textSize = 18f
                                setTextColor(Colors.get(R.color.high_contrast_text))
                                text = "1"
                            }.lparams(wrapContent, wrapContent) {
                                gravity = Gravity.CENTER
                            }
                        }.lparams(wrapContent, wrapContent) {
                            // A width of 0 with weight 1 in each cell splits the row into three
                            // equal thirds, whatever the label widths.
                            height = wrapContent
                            width = dip(0)
                            weight = 1f
                        }

                        verticalLayout {
                            id = R.id.button2
                            gravity = Gravity.CENTER

                            textView {
                                typeface = Fonts.dmpIcons
                                background = null
                                setPadding(5, 5, 5, 5)
                                isAllCaps = true
                                setText(R.string.dmpicon_crosshairs)
                                textSize = 27f
                                setTextColor(Colors.get(R.color.high_contrast_text))
                            }.lparams(wrapContent, wrapContent) {
                                gravity = Gravity.CENTER
                            }

                            textView {
                                background = null
                                textSize = 18f
                                setTextColor(Colors.get(R.color.high_contrast_text))
                                text = "2"
                            }.lparams(wrapContent, wrapContent) {
                                gravity = Gravity.CENTER
                            }
                        }.lparams(wrapContent, wrapContent) {
                            height = wrapContent
                            width = dip(0)
                            weight = 1f
                        }

                        verticalLayout {
                            id = R.id.button3
                            gravity = Gravity.CENTER

                            textView {
                                typeface = Fonts.dmpIcons
                                background = null
                                setPadding(5, 5, 5, 5)
                                isAllCaps = true
                                setText(R.string.dmpicon_crosshairs)
                                textSize = 27f
                                setTextColor(Colors.get(R.color.high_contrast_text))
                            }.lparams(wrapContent, wrapContent) {
                                gravity = Gravity.CENTER
                            }

                            textView {
                                background = null
                                textSize = 18f
                                setTextColor(Colors.get(R.color.high_contrast_text))
                                text = "3"
                            }.lparams(wrapContent, wrapContent) {
                                gravity = Gravity.CENTER
                            }

                        }.lparams(wrapContent, wrapContent) {
                            height = wrapContent
                            width = dip(0)
                            weight = 1f
                        }
                    }.lparams(wrapContent, wrapContent) {
                        gravity = Gravity.CENTER
                        width = matchParent
                    }
                }.lparams(wrapContent, wrapContent) {
                    width = matchParent
                }

                linearLayout {
                    button {
                        id = R.id.light_button
                        typeface = Fonts.ionicons
                        background = null
                        textSize = 54f
                        setTextColor(Colors.get(R.color.high_contrast_text))
                        // INVISIBLE rather than GONE keeps the light button's third of the row, so
                        // record and clips do not shift when it is hidden. Its final text color is
                        // yellow, because the second setTextColor overrides the first.
                        visibility = View.INVISIBLE
                        setText(R.string.ionicon_ios7_sunny)
                        setTextColor(Colors.get(R.color.yellow))
                    }.lparams(wrapContent, wrapContent) {
                        height = wrapContent
                        width = 0
                        weight = 1f
                    }

                    button {
                        id = R.id.record_button
                        typeface = Fonts.ionicons
                        background = null
                        textSize = 54f
                        setTextColor(Colors.get(R.color.high_contrast_text))
                        setText(R.string.ionicon_record)
                        // This second call overrides the high-contrast color set above, so the
                        // record icon is drawn in red.
                        setTextColor(Colors.get(R.color.red))
                    }.lparams(wrapContent, wrapContent) {
                        height = wrapContent
                        width = 0
                        weight = 1f
                    }

                    button {
                        id = R.id.clips_button
                        typeface = Fonts.ionicons
                        background = null
                        textSize = 54f
                        setTextColor(Colors.get(R.color.high_contrast_text))
                        setText(R.string.ionicon_ios7_film)
                    }.lparams(wrapContent, wrapContent) {
                        height = wrapContent
                        width = 0
                        weight = 1f
                    }
                }
            }.lparams(wrapContent, wrapContent) {
                width = matchParent
            }.run { controlsLayout = this }
        }

        // Exceptions from the firmware state lookup are swallowed. The finally block still runs
        // resetLight, initPresets, initButtons and setLight in that order, so the light is reset
        // before it is set again.
        uiTryTo {
            try {
                CameraFirmwareManager.getState(channel)
            } catch (e: Exception) {
                // a failed firmware state lookup still sets up the controls below
            } finally {
                resetLight()
                initPresets()
                initButtons()
                setLight()
            }
        }

        // Only PLAYING and ERROR are acted on; every other mode is ignored.
        streamController.onModeChanged(object : CameraViewController.ModeChangedListener {
            override fun onModeChanged(mode: CameraViewController.Mode) {
                when (mode) {
                    CameraViewController.Mode.PLAYING -> onPlayStart()
                    CameraViewController.Mode.ERROR -> onError()
                    else -> {}
                }
            }
        })
    }

    /**
     * Returns this so that a caller can chain a call onto the controller right after starting
     * playback.
     */
    override fun play(url: String?): CameraControllerInterface {
        streamController.play(url)
        return this
    }

    override fun setViewMode(showFullControls: Boolean) {
        // The ratio is taken only while playing. An image height of 0 would give an infinite or NaN
        // ratio.
        if (isPlaying) streamController.view.drawable?.let { aspectRatioView.setAspectRatio(it.intrinsicWidth.toFloat() / it.intrinsicHeight.toFloat()) }
        // Hiding the controls uses GONE, so the video frame can take the freed space.
        controlsLayout?.setVisibility(if (showFullControls) View.VISIBLE else View.GONE)
    }

    override fun onPlayStart() {
        super.onPlayStart()
        // The sliders start only once frames are actually playing, and hideSliders decides whether
        // they start hidden.
        sliderController?.start(hideSliders)
    }

    override fun onError() {
        super.onError()
        // Each error leads to a full reset and a new play call rather than leaving the stream
        // stopped.
        resetStream()
    }

    override fun onContentEnd() {
        super.onContentEnd()
        resetStream()
    }

    override fun onStart() {
        super.onStart()
        resetStream()
    }

    override fun onDestroy() {
        // The stream is cancelled first, then tearDown runs, and the base class's onDestroy runs
        // last.
        streamController.cancel()
        tearDown()
        super.onDestroy()
    }

    override fun hideControls() {
        super.hideControls()
        // Stopping and then starting again makes the running slider controller pick up the new
        // hidden flag at once.
        hideSliders = true
        sliderController?.stop()
        sliderController?.start(hideSliders)
    }

    /**
     * Runs inside uiTryTo. It stops the sliders before cancelling the stream, calls
     * VideoManager.getChannel(channel) without using its return value, and then plays
     * channel.streamUrl, read at that moment.
     */
    private fun resetStream() { uiTryTo {
        sliderController?.stop()
        streamController.cancel()
        VideoManager.getChannel(channel)
        play(channel.streamUrl)
    }}
}
