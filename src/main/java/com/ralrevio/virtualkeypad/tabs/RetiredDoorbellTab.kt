/*
 * Shows a doorbell camera tab: onCreateView builds a header plus an empty frame, spins a loader,
 * fetches favorites and video channels, then calls updateView. updateView clears the spinner and
 * fills the frame with either a snapshot-and-clips view or setup instructions, depending on
 * whether VideoManager.doorbell is set. Both builders clear and refill the same frame, so frame
 * must be assigned in onCreateView before either runs. The ClipsAdapter made by showSnapshot is
 * used later by onActivityResult to mark the returned clip as active. A programming result
 * refetches channels and rebuilds the view.
 */
package com.ralrevio.virtualkeypad.tabs

import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.ralrevio.virtualkeypad.ApplicationActivity
import com.ralrevio.virtualkeypad.CameraEditActivity
import com.ralrevio.virtualkeypad.DoorbellProgramActivity
import com.ralrevio.virtualkeypad.DoorbellViewActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.api.CameraFirmwareAPI
import com.ralrevio.virtualkeypad.awaitAll
import com.ralrevio.virtualkeypad.controllers.video_controllers.DoorbellController
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.managers.FavoriteManager
import com.ralrevio.virtualkeypad.managers.SpinnerManager
import com.ralrevio.virtualkeypad.managers.VideoManager
import com.ralrevio.virtualkeypad.models.video_models.VideoChannel
import com.ralrevio.virtualkeypad.views.ClipsAdapter

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.include
import org.jetbrains.anko.listView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.support.v4.startActivity
import org.jetbrains.anko.support.v4.swipeRefreshLayout

class RetiredDoorbellTab : Tab() {
    var controller: DoorbellController? = null
    /**
     * Kept per tab instance, so a newly created tab starts at false again and may auto-open
     * programming once more.
     */
    var showedDialog = false

    override fun icon(): String {
        return VirtualKeypadApplication.instance.getString(R.string.dmpicon_doorbell)
    }

    override fun name(): String {
        return VirtualKeypadApplication.instance.getString(R.string.doorbell)
    }

    override fun available(): Boolean {
        // Delegates to the companion so the answer can also be read without an instance; here it
        // is false.
        return Companion.available()
    }

    /**
     * Shared container that showSnapshot, showAddInstructions and updateView clear and refill;
     * reading it before onCreateView assigns it throws UninitializedPropertyAccessException.
     */
    lateinit var frame: FrameLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With no attached context nothing is built and null is returned.
        val context = context ?: return null

        val layout = context.verticalLayout {
            backgroundResource = R.color.background

            include<View>(R.layout.partial_tab_header)
            frame = frameLayout {
                layoutParams = LinearLayout.LayoutParams(matchParent, matchParent)
            }
        }
        setDefaultViews(layout, false)
        // The menu view comes from the included header layout; in this class only showSnapshot
        // gives it a click handler.
        menu = layout.findViewById(R.id.menu)

        // The spinner stays until updateView unspins it after both loads.
        SpinnerManager.spin(frame)

        uiTryTo {
            awaitAll({
                FavoriteManager.get()
            }, {
                VideoManager.getChannels()
            })
            // Runs only after awaitAll returns, so the doorbell lookup sees the freshly fetched
            // channels.
            updateView()
        }

        return layout
    }

    override fun supportsActivityRequest(requestCode: Int): Boolean {
        // Exactly the two request codes that onActivityResult handles are claimed here.
        return requestCode == ApplicationActivity.REQUEST_VIEW_CLIP
                || requestCode == ApplicationActivity.REQUEST_DOORBELL_PROGRAMMING
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == ApplicationActivity.REQUEST_VIEW_CLIP) {
            // A missing intent or extra yields -1, which is passed on unchanged as the active clip
            // id.
            val clipId = data?.getLongExtra("clipId", -1) ?: -1
            // adapter is assigned only in showSnapshot, so this branch relies on the snapshot view
            // having been built first.
            adapter.setActiveClipId(clipId)
        } else if (requestCode == ApplicationActivity.REQUEST_DOORBELL_PROGRAMMING) {
            uiTryTo {
                // Channels are refetched so updateView can move from setup instructions to the
                // snapshot view once a doorbell exists.
                VideoManager.getChannels()
                updateView()
            }
        }
    }

    lateinit var menu: View
    lateinit var adapter: ClipsAdapter
    fun showSnapshot(channel: VideoChannel) {
        // Loads the channel snapshot into the image, falling back to a placeholder on failure
        fun callback(ctx: Context, image: ImageView) {
            // Running on the main dispatcher lets the image be set directly after
            // the snapshot arrives.
            GlobalScope.launch(Dispatchers.Main) {
                try {
                    val bm = channel.getSnapshot()
                    val d = BitmapDrawable(ctx.resources, bm)
                    image.setImageDrawable(d)
                } catch (e: Exception) {
                    image.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.unable_to_load_image))
                }
            }
        }

        // Removes the spinner or earlier content, so repeated calls replace the view rather than
        // stacking it.
        frame.removeAllViews()
        with(frame) {
            verticalLayout {
                // Created first so the clip list can sit inside it and the adapter can be given it
                // for refresh handling.
                val swiper = swipeRefreshLayout {}
                val doorbellSnapshotHeader = RelativeLayout(context)
                val iv = ImageView(context)
                iv.adjustViewBounds = true
                callback(context, iv)

                val viewButton = TextView(context)
                viewButton.text = context.getString(R.string.view_video)
                viewButton.backgroundResource = R.drawable.rounded_button
                viewButton.textColor = Colors.get(R.color.white_text)
                viewButton.padding = dip(10)
                viewButton.textSize = 15f
                viewButton.visibility = View.GONE
                viewButton.layoutParams = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT).apply {
                    addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    addRule(RelativeLayout.CENTER_HORIZONTAL)
                }
                doorbellSnapshotHeader.addView(iv)
                doorbellSnapshotHeader.addView(viewButton)

                ListView(context).addHeaderView(doorbellSnapshotHeader)

                val activityLabel = TextView(context)
                activityLabel.text = context.getString(R.string.doorbell_activity)
                activityLabel.backgroundColor = Colors.get(R.color.black)
                activityLabel.textColor = Colors.get(R.color.white_text)
                activityLabel.padding = dip(5)
                activityLabel.textSize = 15f
                activityLabel.gravity = Gravity.START

                val clipList = swiper.listView {
                    // Headers are added before setAdapter: the snapshot sits on top, the activity
                    // label below it, then the clip rows.
                    addHeaderView(doorbellSnapshotHeader)
                    addHeaderView(activityLabel)
                    // Stored on the tab for onActivityResult; the cast throws ClassCastException
                    // if the host activity is not an ApplicationActivity.
                    this@RetiredDoorbellTab.adapter = ClipsAdapter(activity as ApplicationActivity, channel, this, swiper)
                    setAdapter(this@RetiredDoorbellTab.adapter)
                }
                clipList.layoutParams = LinearLayout.LayoutParams(matchParent, matchParent)
                clipList.layoutParams = LinearLayout.LayoutParams(matchParent, matchParent)

                channel.device!!.macAddress
            }

            menu.onClick {
                // The channel is passed under the extra key "camera".
                startActivity<CameraEditActivity>("camera" to channel)
            }
        }
    }

    fun launch(channel: VideoChannel, token: String, roomName: String) {
        // The session request runs inside uiTryTo, and the view activity is started right away
        // without waiting for it.
        channel.requestVideoSessionUrl?.let { uiTryTo { CameraFirmwareAPI.requestSession(it) } }
        startActivity<DoorbellViewActivity>("room" to roomName, "token" to token)
    }

    fun showAddInstructions() {
        frame.removeAllViews()
        // Resets the background, since this view sets no background of its own inside the frame.
        frame.setBackgroundColor(Colors.get(R.color.background))
        with(frame) {
            verticalLayout {
                // Weights 1, 5 and 2 total 8: after the unweighted button is measured, the top
                // spacer gets 1/8 of the remaining height, the image 5/8 and the bottom spacer
                // 2/8.
                view {
                    layoutParams = LinearLayout.LayoutParams(0, 0, 1f)
                }
                imageView {
                    imageResource = R.drawable.doorbell_graphic
                    layoutParams = LinearLayout.LayoutParams(wrapContent, 0, 5f).apply { gravity = Gravity.CENTER }
                }
                textView {
                    backgroundColor = Colors.get(R.color.accent_text)
                    textColor = Colors.get(R.color.white_text)
                    textSize = 15f
                    padding = dip(10)
                    gravity = Gravity.CENTER
                    setText(R.string.setup_doorbell)
                    layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply { gravity = Gravity.CENTER }
                    onClick {
                        // Unlike the automatic launch below, this uses plain startActivity with no
                        // request code, so no REQUEST_DOORBELL_PROGRAMMING result comes back from
                        // it.
                        this@RetiredDoorbellTab.startActivity<DoorbellProgramActivity>()
                    }
                }
                view {
                    layoutParams = LinearLayout.LayoutParams(0, 0, 2f)
                }
            }
        }

        // Open the programming screen automatically only the first time
        if (!showedDialog) {
            val intent = Intent(context, DoorbellProgramActivity::class.java)
            // Uses the request code that supportsActivityRequest claims, so its result can reach
            // the refresh branch of onActivityResult.
            activity.startActivityForResult(intent, ApplicationActivity.REQUEST_DOORBELL_PROGRAMMING)
        }
        // Set even when the launch was skipped, so every later call skips it.
        showedDialog = true
    }

    fun updateView() {
        // Clears the spinner started in onCreateView before either view is built.
        SpinnerManager.unspin(frame)
        val doorbell = VideoManager.doorbell
        // No doorbell channel leads to setup instructions; otherwise that channel drives the
        // snapshot view.
        if (doorbell == null) {
            showAddInstructions()
        } else {
            showSnapshot(doorbell)
        }
    }

    companion object {
        fun key(): String {
            // Fixed identifier for this tab, independent of the localized name returned by name().
            return "Doorbell"
        }

        fun available(): Boolean {
            // Hard-coded false, so available() reports the tab as unavailable for every instance.
            return false
        }
    }
}
