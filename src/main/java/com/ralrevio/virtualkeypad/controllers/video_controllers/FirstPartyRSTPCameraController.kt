/*
 * Builds and runs the screen for a camera's live stream, played through a MediaPlayer on an
 * RTSP-style stream URL. The constructor logs an analytics event for two camera types and builds
 * the view tree inside parent. That tree has a 3:2 video area stacking the player, a spinner, an
 * error image and two seek bars driven by a CameraSliderController, and below it three preset
 * buttons and a row of light, record and clips buttons. It then reads the firmware state inside
 * uiTryTo and initialises the light, presets and buttons whether or not that read fails. The
 * lifecycle overrides start playback, start the sliders once play begins and close and replay the
 * stream after an error, with hideSliders carrying the hidden state across restarts.
 */
package com.ralrevio.virtualkeypad.controllers.video_controllers

import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import com.ralrevio.virtualkeypad.ApplicationActivity
import com.ralrevio.virtualkeypad.ErrorHandler
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.helpers.Fonts
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.managers.CameraFirmwareManager
import com.ralrevio.virtualkeypad.managers.VideoManager
import com.ralrevio.virtualkeypad.models.video_models.VideoChannel
import com.ralrevio.virtualkeypad.models.video_models.VideoDevice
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
import org.jetbrains.anko.progressBar
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

import veg.mediaplayer.sdk.MediaPlayer

/**
 * Abstract, so a subclass supplies the rest. Fields assigned in init without a declaration here,
 * such as aspectRatioView, spinner, stream, errorView and controlsLayout, come from the
 * supertypes.
 */
abstract class FirstPartyRSTPCameraController(activity: ApplicationActivity, parent: ViewGroup, channel: VideoChannel) : VXGCameraControllerInterface(), FirstPartyCameraControllerInterface{
    /**
     * These overrides expose the constructor arguments through the properties both supertypes
     * declare.
     */
    override val activity: ApplicationActivity = activity
    override val parent: ViewGroup = parent
    override val channel: VideoChannel = channel

    /**
     * Stays null until the layout block in init assigns it, so every use goes through a safe call.
     */
    override var sliderController: CameraSliderController? = null
    /**
     * Once hideControls sets this to true, nothing here sets it back, so each later slider start
     * in onPlayStart keeps the sliders hidden.
     */
    var hideSliders = false

    init {
        // A null device or any other camera type reaches the empty else branch and logs nothing.
        when (channel.device?.cameraType) {
            VideoDevice.CameraType.DIGITAL_WATCHDOG_CAMERA_1 -> Logger.log(Logger.Level.ANALYTICS, "Video", "View Camera Stream DW")
            VideoDevice.CameraType.HIKVISION_CAMERA_1 -> Logger.log(Logger.Level.ANALYTICS, "Video", "View Camera Stream SecureCom")
            else -> {}
        }

        // Assigning a null background removes the default button and text backgrounds, so only the
        // icon glyphs and digits are drawn.
        val drawableBackground: Drawable? = null

        parent.verticalLayout {
            // Holds the video area to a 3:2 shape; for example, a width of 300 gives a height of
            // 200.
            aspectRatioView = ankoView({ AspectRatioFrameLayout(it) }, 0) {
                setBackgroundColor(Colors.get(R.color.black))
                setAspectRatio(1.5f)

                // Children of this RelativeLayout are drawn in the order they are added: the frame
                // with the player at the bottom, then the spinner, the error image and the two
                // seek bars on top.
                relativeLayout {
                    // The frame is built by hand so the same instance can hold the player and also
                    // be passed to CameraSliderController.
                    val frame = ScaleSurfaceFrame(context)
                    addView(frame, RelativeLayout.LayoutParams(matchParent, matchParent).apply {
                        addRule(RelativeLayout.CENTER_IN_PARENT)
                    })

                    spinner = progressBar {
                        isIndeterminate = true
                    }.lparams(width = matchParent, height = matchParent) {
                        addRule(RelativeLayout.CENTER_IN_PARENT)
                    }

                    // Running inside frame makes it the innermost receiver, so ankoView adds the
                    // player into the frame and not directly into the RelativeLayout.
                    frame.run {
                        stream = ankoView({ MediaPlayer(it) }, 0) {
                        }.lparams(width = matchParent, height = matchParent)
                    }

                    // GONE means the image starts hidden and takes no space.
                    errorView = imageView(R.drawable.unable_to_load_image) {
                        visibility = View.GONE
                    }.lparams(width = matchParent, height = matchParent)

                    // The activity must also implement ErrorHandler, or this cast throws during
                    // construction. Both seek bars are built inline and start GONE. The horizontal
                    // bar sits at the bottom with 25dp side margins, and the vertical bar sits at
                    // the start edge with 25dp top and bottom margins.
                    sliderController = CameraSliderController((activity as ErrorHandler),
                            frame,
                            ankoView({ HorizontalSeekBar(it) }, 0) {
                        setPadding(dip(10), dip(10), dip(10), dip(10))
                        visibility = View.GONE
                    }.lparams(width = matchParent, height = wrapContent) {
                        leftMargin = dip(25)
                        rightMargin = dip(25)
                        addRule(RelativeLayout.CENTER_HORIZONTAL)
                        addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    },
                            ankoView({ VerticalSeekBar(it) }, 0) {
                                setPadding(dip(10), dip(10), dip(10), dip(10))
                                visibility = View.GONE
                            }.lparams(width = wrapContent, height = matchParent) {
                                topMargin = dip(25)
                                bottomMargin = dip(25)
                                addRule(RelativeLayout.CENTER_VERTICAL)
                                addRule(RelativeLayout.ALIGN_PARENT_START)
                            },
                            channel)

                }
            }.lparams(width = wrapContent, height = wrapContent) {
                // Centres the video area in the outer vertical layout above the controls.
                gravity = Gravity.CENTER
            }

            // Holds two parts: the preset row under a "hold to set" label, and the row of action
            // buttons.
            controlsLayout = verticalLayout {
                verticalLayout {
                    // These ids are set on the preset container and on each preset column. The
                    // init calls at the end of init run after these views exist.
                    id = R.id.preset_layout

                    textView {
                        isAllCaps = true
                        setText(R.string.hold_to_set)
                    }.lparams(width = wrapContent, height = wrapContent) {
                        gravity = Gravity.CENTER
                    }

                    linearLayout {
                        verticalLayout {
                            // Each preset column stacks a crosshair icon over its number. The
                            // columns differ only in id and label, 1, 2 or 3.
                            id = R.id.button1
                            gravity = Gravity.CENTER
                            textView {
                                typeface = Fonts.dmpIcons
                                background = drawableBackground
                                isAllCaps = true
                                setText(R.string.dmpicon_crosshairs)
                                setPadding(5, 5, 5, 5)
                                textSize = 27f
                                setTextColor(Colors.get(R.color.high_contrast_text))
                            }.lparams(width = wrapContent, height = wrapContent) {
                                gravity = Gravity.CENTER
                            }

                            textView {
                                background = drawableBackground
                                textSize = 18f
                                setTextColor(Colors.get(R.color.high_contrast_text))
                                text = "1"
                            }.lparams(width = wrapContent, height = wrapContent) {
                                gravity = Gravity.CENTER
                            }
                        }.lparams(width = 0, weight = 1f, height = wrapContent)

                        verticalLayout {
                            id = R.id.button2
                            gravity = Gravity.CENTER
                            textView {
                                typeface = Fonts.dmpIcons
                                background = drawableBackground
                                isAllCaps = true
                                setText(R.string.dmpicon_crosshairs)
                                setPadding(5, 5, 5, 5)
                                textSize = 27f
                                setTextColor(Colors.get(R.color.high_contrast_text))
                            }.lparams(width = wrapContent, height = wrapContent) {
                                gravity = Gravity.CENTER
                            }

                            textView {
                                background = drawableBackground
                                textSize = 18f
                                setTextColor(Colors.get(R.color.high_contrast_text))
                                text = "2"
                            }.lparams(width = wrapContent, height = wrapContent) {
                                gravity = Gravity.CENTER
                            }
                        }.lparams(width = 0, weight = 1f, height = wrapContent)

                        verticalLayout {
                            id = R.id.button3
                            gravity = Gravity.CENTER
                            textView {
                                typeface = Fonts.dmpIcons
                                background = drawableBackground
                                isAllCaps = true
                                setText(R.string.dmpicon_crosshairs)
                                setPadding(5, 5, 5, 5)
                                textSize = 27f
                                setTextColor(Colors.get(R.color.high_contrast_text))
                            }.lparams(width = wrapContent, height = wrapContent) {
                                gravity = Gravity.CENTER
                            }

                            textView {
                                background = drawableBackground
                                textSize = 18f
                                setTextColor(Colors.get(R.color.high_contrast_text))
                                text = "3"
                            }.lparams(width = wrapContent, height = wrapContent) {
                                gravity = Gravity.CENTER
                            }
                        }.lparams(width = 0, weight = 1f, height = wrapContent)

                    }.lparams(width = matchParent, height = wrapContent) {
                        gravity = Gravity.CENTER
                    }

                }.lparams(width = matchParent, height = wrapContent)

                linearLayout {
                    button {
                        typeface = Fonts.ionicons
                        background = drawableBackground
                        textSize = 54f
                        setTextColor(Colors.get(R.color.high_contrast_text))
                        id = R.id.light_button
                        // INVISIBLE, unlike GONE, keeps the light button's slot, so the record and
                        // clips buttons stay in the same place.
                        visibility = View.INVISIBLE
                        setText(R.string.ionicon_ios7_sunny)
                        // This second color call replaces the high-contrast color set above, so
                        // the sun icon shows yellow. The record button's red works the same way.
                        setTextColor(Colors.get(R.color.yellow))
                    }.lparams(width = 0, weight = 1f, height = wrapContent)

                    button {
                            typeface = Fonts.ionicons
                            background = drawableBackground
                            textSize = 54f
                            setTextColor(Colors.get(R.color.high_contrast_text))
                            id = R.id.record_button
                            setText(R.string.ionicon_record)
                            setTextColor(Colors.get(R.color.red))
                    }.lparams(width = 0, weight = 1f, height = wrapContent)

                    button {
                            typeface = Fonts.ionicons
                            background = drawableBackground
                            textSize = 54f
                            setTextColor(Colors.get(R.color.high_contrast_text))
                            id = R.id.clips_button
                            setText(R.string.ionicon_ios7_film)
                    }.lparams(width = 0, weight = 1f, height = wrapContent)

                }
            }.lparams(width = matchParent, height = wrapContent)
        }

        // A firmware lookup that throws is caught and ignored. The finally block still runs
        // resetLight, initPresets, initButtons and setLight in that order, after the whole layout
        // above is built. An exception thrown inside finally is not caught here.
        uiTryTo {
            try {
                CameraFirmwareManager.getState(channel)
            } catch (e: Exception) {
                // a failed firmware lookup still leaves the controls set up below
            } finally {
                resetLight()
                initPresets()
                initButtons()
                setLight()
            }
        }

    }

    override fun onPlayStart() {
        // The qualified super picks the VXGCameraControllerInterface implementation, and the
        // sliders start only after it returns.
        super<VXGCameraControllerInterface>.onPlayStart()
        sliderController?.start(hideSliders)
    }

    /**
     * After the base error handling, the stream is closed and played again.
     */
    override fun onError() {
        super<VXGCameraControllerInterface>.onError()
        resetStream()
    }

    /**
     * This runs tearDown before the base onDestroy, the reverse of the other overrides, which call
     * super first.
     */
    override fun onDestroy() {
        this.tearDown()
        super<VXGCameraControllerInterface>.onDestroy()
    }

    override fun onStart() {
        super<VXGCameraControllerInterface>.onStart()
        // Playback begins from the channel's current streamUrl after the base start runs.
        this.play(channel.streamUrl)
    }

    /**
     * Stopping and then starting again with hideSliders set to true applies the hidden state to
     * the slider controller at once.
     */
    override fun hideControls() {
        super.hideControls()
        hideSliders = true
        sliderController?.stop()
        sliderController?.start(hideSliders)
    }

    /**
     * Stops the sliders and closes the player before replaying. VideoManager.getChannel is called
     * before channel.streamUrl is read again for play. The sliders restart only through
     * onPlayStart or hideControls.
     */
    private fun resetStream() {
        this.activity.uiTryTo {
            sliderController?.stop()
            stream.Close()
            VideoManager.getChannel(channel)
            this.play(channel.streamUrl)
        }
    }
}
