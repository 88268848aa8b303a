/*
 * Builds and drives a camera viewer for one video channel inside the given parent. A 1.5-ratio
 * frame stacks a progress spinner, the media player, a hidden error image and two hidden seek
 * bars, which go to a CameraSliderController. Below the frame sit a row of three numbered preset
 * buttons and a row of light, record and clips buttons. After the views exist, a main-thread
 * coroutine loads firmware state for the channel and then sets up the light, presets and buttons.
 * Playback callbacks start the sliders, and errors or content end reopen the stream.
 */
package com.ralrevio.virtualkeypad.controllers.video_controllers

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.ralrevio.virtualkeypad.ApplicationActivity
import com.ralrevio.virtualkeypad.ErrorHandler
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.helpers.Fonts
import com.ralrevio.virtualkeypad.helpers.aspectRatioFrameLayout
import com.ralrevio.virtualkeypad.helpers.horizontalSeekBar
import com.ralrevio.virtualkeypad.helpers.mediaPlayer
import com.ralrevio.virtualkeypad.helpers.verticalSeekBar
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.managers.CameraFirmwareManager
import com.ralrevio.virtualkeypad.managers.VideoManager
import com.ralrevio.virtualkeypad.models.video_models.VideoChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.button
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.progressBar
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class DigitalWatchdogCameraController(override val activity: ApplicationActivity, override val parent: ViewGroup, override val channel: VideoChannel): VXGCameraControllerInterface(), FirstPartyCameraControllerInterface {

    /**
     * Assigned once in init when the two seek bars are built; the callbacks still reach it through
     * null checks.
     */
    override var sliderController: CameraSliderController? = null
    /**
     * Passed to every sliderController.start call; it begins false and this class only ever sets
     * it to true, in hideControls, so later starts also pass true.
     */
    var hideSliders = false

    init{
        Logger.log(Logger.Level.ANALYTICS, "Video", "View Camera Stream DW")

        parent.verticalLayout {
            // The frame is stored in the inherited aspectRatioView, and the helper receives the
            // 1.5f ratio that sizes the video area.
            aspectRatioView = aspectRatioFrameLayout {
                setAspectRatio(1.5f)
                backgroundColor = Colors.get(R.color.black)

                // RelativeLayout draws later children above earlier ones, so the player covers the
                // spinner, and the error image and sliders sit above the player.
                relativeLayout {
                    // Spinner fills the frame and stays indeterminate; it is kept in the inherited
                    // spinner field.
                    spinner = progressBar {
                        isIndeterminate = true
                    }.lparams{
                        addRule(RelativeLayout.CENTER_IN_PARENT)

                        width = matchParent
                        height = matchParent
                    }

                    // The player is kept in the inherited stream field, which resetStream closes
                    // and play reuses.
                    stream = mediaPlayer {}.lparams {
                        width = matchParent
                        height = matchParent
                    }

                    // Starts GONE so it takes no space until something outside this block shows
                    // it.
                    errorView = imageView {
                        imageResource = R.drawable.unable_to_load_image
                        visibility = View.GONE
                    }.lparams{
                        width = matchParent
                        height = matchParent
                    }

                    // Horizontal bar starts GONE and is pinned to the bottom with 25dp side
                    // margins; it becomes the first bar handed to the slider controller.
                    horizontalSeekBar{
                        padding = dip(10)
                        visibility = View.GONE
                    }.lparams{
                        leftMargin = dip(25)
                        rightMargin = dip(25)

                        width = matchParent
                        height = wrapContent

                        addRule(RelativeLayout.CENTER_HORIZONTAL)
                        addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    }.let{
                        val verticalSlider = verticalSeekBar{
                            padding = dip(10)
                            visibility = View.GONE
                        }.lparams{
                            topMargin = dip(25)
                            bottomMargin = dip(25)

                            width = wrapContent
                            height = matchParent

                            addRule(RelativeLayout.CENTER_VERTICAL)
                            addRule(RelativeLayout.ALIGN_PARENT_START)
                        }

                        // The cast requires the activity to implement ErrorHandler; if it does
                        // not, construction throws ClassCastException.
                        sliderController = CameraSliderController(activity as ErrorHandler, this@relativeLayout, it, verticalSlider, channel)
                    }
                }

            }.lparams{
                width = wrapContent
                height = wrapContent
                gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
            }

            // Kept in the inherited controlsLayout, which holds the preset rows and the action
            // buttons under the video frame.
            controlsLayout = verticalLayout{
                verticalLayout{
                    // The preset_layout, button1, button2 and button3 ids let these views be found
                    // by id after construction.
                    id = R.id.preset_layout
                    textView {
                        isAllCaps = true
                        setText(R.string.hold_to_set)
                    }.lparams{
                        width = wrapContent
                        height = wrapContent
                        gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                    }

                    // Each column has width 0 and weight 1, so the row is split into equal thirds;
                    // a 900px row gives 300px per preset.
                    linearLayout{
                        verticalLayout{
                            id = R.id.button1
                            gravity = Gravity.CENTER

                            textView{
                                typeface = Fonts.dmpIcons
                                background = null
                                isAllCaps = true
                                // The icon text comes from the dmpIcons font, so the string
                                // resource is a glyph in that font rather than a word.
                                text = context.getString(R.string.dmpicon_crosshairs)
                                padding = 5
                                textSize = 27f
                                textColor = Colors.get(R.color.high_contrast_text)
                            }.lparams(wrapContent, wrapContent){
                                gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                            }

                            textView{
                                background = null
                                textSize = 18f
                                textColor = Colors.get(R.color.high_contrast_text)
                                text = "1"
                            }.lparams{
                                gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                            }
                        }.lparams(width = 0) {
                            width = 0
                            weight = 1f
                            height = wrapContent
                        }

                        verticalLayout{
                            id = R.id.button2
                            gravity = Gravity.CENTER

                            textView{
                                typeface = Fonts.dmpIcons
                                background = null
                                isAllCaps = true
                                text = context.getString(R.string.dmpicon_crosshairs)
                                padding = 5
                                textSize = 27f
                                textColor = Colors.get(R.color.high_contrast_text)
                            }.lparams(wrapContent, wrapContent){
                                gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                            }

                            textView{
                                background = null
                                textSize = 18f
                                textColor = Colors.get(R.color.high_contrast_text)
                                text = "2"
                            }.lparams{
                                gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                            }
                        }.lparams(width = 0) {
                            width = 0
                            weight = 1f
                            height = wrapContent
                        }

                        verticalLayout{
                            id = R.id.button3
                            gravity = Gravity.CENTER

                            textView{
                                typeface = Fonts.dmpIcons
                                background = null
                                isAllCaps = true
                                text = context.getString(R.string.dmpicon_crosshairs)
                                padding = 5
                                textSize = 27f
                                textColor = Colors.get(R.color.high_contrast_text)
                            }.lparams(wrapContent, wrapContent){
                                gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                            }

                            textView{
                                background = null
                                textSize = 18f
                                textColor = Colors.get(R.color.high_contrast_text)
                                text = "3"
                            }.lparams{
                                gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                            }
                        }.lparams(width = 0) {
                            width = 0
                            weight = 1f
                            height = wrapContent
                        }
                    }.lparams{
                        width = matchParent
                        height = wrapContent
                        gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                    }
                }.lparams{
                    width = matchParent
                    height = wrapContent
                }

                linearLayout{
                    button{
                        // INVISIBLE, unlike GONE, keeps the button's weighted third, so record and
                        // clips stay in their columns while the light is hidden.
                        id = R.id.light_button
                        typeface = Fonts.ionicons
                        background = null
                        textSize = 54f
                        textColor = Colors.get(R.color.high_contrast_text)
                        visibility = View.INVISIBLE
                        text = context.getString(R.string.ionicon_ios7_sunny)
                        // This second textColor assignment replaces the high-contrast color, so
                        // the light icon shows yellow.
                        textColor = Colors.get(R.color.yellow)
                    }.lparams{
                        width = 0
                        weight = 1f
                        height = wrapContent
                    }

                    button{
                        id = R.id.record_button
                        typeface = Fonts.ionicons
                        background = null
                        textSize = 54f
                        textColor = Colors.get(R.color.high_contrast_text)
                        text = context.getString(R.string.ionicon_record)
                        // As with the light button, the later red color overrides the
                        // high-contrast one.
                        textColor = Colors.get(R.color.red)
                    }.lparams{
                        width = 0
                        weight = 1f
                        height = wrapContent
                    }

                    button{
                        id = R.id.clips_button
                        typeface = Fonts.ionicons
                        background = null
                        textSize = 54f
                        textColor = Colors.get(R.color.high_contrast_text)
                        text = context.getString(R.string.ionicon_ios7_film)
                    }.lparams{
                        width = 0
                        weight = 1f
                        height = wrapContent
                    }
                }

            }.lparams{
                width = matchParent
            }

        }

        // Runs on the main thread after the whole layout is built, so the setup calls below find
        // the views already in place.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                CameraFirmwareManager.getState(channel)
            } catch (e: Exception) {
                // Controls are set up even when the firmware state can't be loaded
            } finally {
                // Because these run in finally, the four setup calls happen in this order whether
                // getState returns or throws.
                resetLight()
                initPresets()
                initButtons()
                setLight()
            }
        }


    }

    /**
     * Sliders start only after the base class handles play start, and they start with the current
     * hideSliders value.
     */
    override fun onPlayStart(){
        super.onPlayStart()
        if(sliderController != null) {
            sliderController!!.start(hideSliders)
        }
    }

    /**
     * A playback error leads to a full reopen of the stream rather than stopping playback.
     */
    override fun onError() {
        super.onError()
        resetStream()
    }

    /**
     * Reaching the end of content also reopens the stream, so a finished or dropped feed restarts.
     */
    override fun onContentEnd() {
        super.onContentEnd()
        resetStream()
    }

    /**
     * The controller is stopped and started again so that it takes up the new hideSliders value of
     * true at once.
     */
    override fun hideControls() {
        super.hideControls()
        hideSliders = true
        sliderController?.stop()
        sliderController?.start(hideSliders)
    }

    /**
     * tearDown runs before the base class is destroyed.
     */
    override fun onDestroy() {
        tearDown()
        super.onDestroy()
    }

    /**
     * Reopens playback in a main-thread coroutine; the sliders stop here, and this class starts
     * them again only from onPlayStart.
     */
    private fun resetStream(){
        GlobalScope.launch(Dispatchers.Main) {
            sliderController?.stop()
            // The old player session is closed before play is asked to open the channel again.
            stream.Close()
            VideoManager.getChannel(channel)
            // streamUrl is read only after VideoManager.getChannel(channel) returns, so play gets
            // whatever URL the channel holds at that point.
            play(channel.streamUrl)
        }
    }
}
