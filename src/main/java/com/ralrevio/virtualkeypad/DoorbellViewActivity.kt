/*
 * Builds a doorbell video call screen in code with Anko: a frame for the video, a mic mute toggle,
 * a hang-up button and, when favorites exist, a button that opens a scrollable bar of favorite
 * tiles. The room and token intent extras go to a DoorbellController, which gets the video frame
 * and is shown at the end of init and again on each resume. Pausing closes the controller and
 * finishes the activity. A tap on the root layout hides the favorites bar again. Each favorite
 * tile runs FavoriteManager.uiActivate through uiTryTo, showing a spinner in place of the tile
 * until it returns or throws.
 */
package com.ralrevio.virtualkeypad

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.ralrevio.virtualkeypad.controllers.video_controllers.DoorbellController
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.helpers.Fonts
import com.ralrevio.virtualkeypad.managers.FavoriteManager
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.horizontalScrollView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.themedProgressBar
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.sdk25.coroutines.onClick

class DoorbellViewActivity : ApplicationActivity() {
    /**
     * Nullable because it is created only at the end of init; onResume and onPause use safe calls,
     * while the mute handler uses !! and relies on init having assigned it.
     */
    var controller: DoorbellController? = null
    /**
     * Assigned near the end of init; it is read only in click handlers, which cannot fire before
     * init has built the views.
     */
    lateinit var favoriteBar : ViewGroup

    override var contentViewId: Int = 0
    override var lockScreen: Boolean = false

    override fun init() {
        // Either extra may be null; both are passed unchanged to the controller.
        val room = intent.getStringExtra("room")
        val token = intent.getStringExtra("token")

        relativeLayout {
            // Tapping the background hides the favorites bar; only the favorites button shows it
            // again.
            onClick {
                favoriteBar.visibility = View.GONE
            }

            // Left empty for the controller to fill; it is added first, so every later child draws
            // on top of the video.
            val videoFrame = frameLayout {
            }.lparams(width = matchParent, height = matchParent)

            val muteButton = textView(R.string.dmpicon_mic_mute) {
                id = R.id.button
                typeface = Fonts.dmpLargeIcons
                textColor = Colors.get(R.color.red)
                backgroundResource = R.drawable.white_circled_background
                textSize = 60f
                gravity = Gravity.CENTER

                onClick {
                    // Flips the controller's flag, then reads it back to choose the icon and
                    // colour: muted gives the mic-mute glyph in red, unmuted the mic glyph in
                    // black.
                    controller!!.muteMic = !controller!!.muteMic

                    textResource = if (controller!!.muteMic)
                        R.string.dmpicon_mic_mute
                    else
                        R.string.dmpicon_mic

                    textColor = if (controller!!.muteMic)
                        Colors.get(R.color.red)
                    else
                        Colors.get(R.color.black_text)
                }
            }.lparams(width = dip(80), height = dip(80)) {
                alignParentBottom()
                centerHorizontally()
                margin = dip(5)
            }

            textView(R.string.dmpicon_phone) {
                typeface = Fonts.dmpLargeIcons
                textColor = Colors.get(R.color.white_text)
                textSize = 40f
                backgroundResource = R.drawable.red_circle_background
                // The phone glyph is drawn turned by 90 degrees.
                rotation = 90f
                gravity = Gravity.CENTER

                onClick {
                    // Only finishes here; the controller is closed in onPause as the activity
                    // leaves the foreground.
                    finish()
                }
            }.lparams(width = dip(60), height = dip(60)) {
                rightOf(muteButton)
                alignParentBottom()
                margin = dip(15)
            }

            // The button is added only when at least one favorite exists; without it nothing can
            // make the bar visible.
            if (FavoriteManager.favorites.any()) {
                textView(R.string.dmpicon_favorite) {
                    typeface = Fonts.dmpIcons
                    textColor = Colors.get(R.color.black_text)
                    textSize = 50f
                    backgroundResource = R.drawable.white_circled_background
                    gravity = Gravity.CENTER

                    onClick {
                        favoriteBar.visibility = View.VISIBLE
                    }
                }.lparams(width = dip(60), height = dip(60)) {
                    leftOf(muteButton)
                    alignParentBottom()
                    margin = dip(15)
                }
            }

            // Added after the buttons, so when shown it covers the bottom 100dp above them; it
            // starts hidden.
            favoriteBar = horizontalScrollView {
                backgroundResource = R.color.black
                visibility = View.GONE

                linearLayout {
                    for (favorite in FavoriteManager.favorites.values) {
                        relativeLayout {
                            val layout = verticalLayout {
                                // Look up the favorite's icon string by name, falling back to the generic icon
                                val appIcon = favorite.appIcon
                                val app = VirtualKeypadApplication.instance
                                // For example, an appIcon of "Garage" looks up the string resource
                                // dmpicon_fav_garage; getIdentifier returns 0 when no such
                                // resource exists, which selects the generic icon below.
                                var identifier = if (appIcon != null)
                                    app.resources.getIdentifier("dmpicon_fav_" + appIcon.toLowerCase(), "string", app.packageName)
                                else
                                    0
                                if (identifier == 0) {
                                    identifier = R.string.dmpicon_fav_favorite
                                }

                                textView(identifier) {
                                    typeface = Fonts.dmpIcons
                                    textColor = Colors.get(R.color.accent_text)
                                    padding = dip(5)
                                    maxLines = 1
                                    singleLine = true
                                    textAlignment = View.TEXT_ALIGNMENT_CENTER
                                    textSize = 30f
                                }.lparams {
                                    gravity = Gravity.CENTER
                                }

                                textView(favorite.name) {
                                    textColor = Colors.get(R.color.accent_text)
                                }.lparams {
                                    gravity = Gravity.CENTER
                                }
                            }.lparams {
                                // This value is in raw pixels, not dip.
                                margin = 4
                            }

                            onClick {
                                // The spinner takes the tile's current measured size, so the tile
                                // keeps its footprint while its content is hidden.
                                val spinner = themedProgressBar(android.R.style.Widget_ProgressBar_Large) {
                                    isIndeterminate = true
                                }.lparams(width = measuredWidth, height = measuredHeight) {
                                    centerInParent()
                                }
                                layout.visibility = View.GONE

                                // The spinner is removed and the tile shown again only after
                                // uiActivate returns or fails.
                                uiTryTo {
                                    try {
                                        // The finally block removes the spinner and restores the
                                        // tile even when uiActivate throws; the exception then
                                        // passes on to uiTryTo.
                                        FavoriteManager.uiActivate(favorite)
                                    } finally {
                                        removeView(spinner)
                                        layout.visibility = View.VISIBLE
                                    }
                                }
                            }
                        }
                    }
                }.lparams(width = wrapContent, height = wrapContent) {
                    gravity = Gravity.CENTER
                }
            }.lparams(width = matchParent, height = dip(100)) {
                alignParentBottom()
            }

            // Created after all views exist, so the video frame is already in the tree; show is
            // called again from onResume.
            controller = DoorbellController(this@DoorbellViewActivity, videoFrame, room, token)
            controller?.show()
        }
    }

    override fun onResume() {
        super.onResume()
        controller?.show()
    }

    override fun onPause() {
        super.onPause()
        // Closing and finishing together means any pause ends the call, so the screen is never
        // resumed with a closed controller.
        controller?.close()
        finish()
    }
}
