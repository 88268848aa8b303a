/*
 * Shows a screen after an alarm that lets the user either cancel or verify the alarm, or call the
 * dealer and disarm, depending on what the current system supports. Below that it shows live
 * camera tiles and the clips recorded in the last ten minutes. init wires the buttons and starts
 * renderCameras, which gathers local and shared channels, sends them to renderClips, and builds
 * one tile per channel. Tapping a tile calls showCamera, and tapping a clip calls showClip; the
 * two viewers exclude each other through hideClip and hideCamera. Every action path ends in
 * goToUserCode, which clears armed status, disconnects the panel and switches to MainActivity.
 */
package com.ralrevio.virtualkeypad

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentManager

import com.ralrevio.virtualkeypad.api.APIError
import com.ralrevio.virtualkeypad.controllers.video_controllers.CameraControllerInterface
import com.ralrevio.virtualkeypad.fragments.VideoPlayerFragment
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.TimeHelper
import com.ralrevio.virtualkeypad.helpers.ViewBuilder
import com.ralrevio.virtualkeypad.helpers.ViewHelper
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.managers.AlarmManager
import com.ralrevio.virtualkeypad.managers.ArmedStatusManager
import com.ralrevio.virtualkeypad.managers.ClipManager
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.DealerInfoManager
import com.ralrevio.virtualkeypad.managers.PanelManager
import com.ralrevio.virtualkeypad.managers.SharedVideoManager
import com.ralrevio.virtualkeypad.managers.VideoManager
import com.ralrevio.virtualkeypad.models.video_models.Clip
import com.ralrevio.virtualkeypad.models.video_models.PlayableVideoStream
import com.ralrevio.virtualkeypad.tabs.CamerasTab

import java.util.Collections

import kotlinx.coroutines.async

import org.jetbrains.anko.textColor
import org.joda.time.DateTime
import org.joda.time.Period

class FalseAlarmActivity : ApplicationActivity() {
    override var contentViewId: Int = R.layout.activity_false_alarm
    internal lateinit var cameraGrid: GridLayout
    internal lateinit var cameraViewer: ViewGroup
    internal lateinit var clipViewer: RelativeLayout
    internal lateinit var clipsList: LinearLayout
    /**
     * Live stream controller set by showCamera and destroyed and nulled by hideCamera; it is
     * non-null only while a camera is open.
     */
    var cameraController: CameraControllerInterface? = null
    /**
     * Clip whose row is highlighted when rendered; a row click sets it and hideClip clears it.
     */
    internal var activeClip: Clip? = null
    internal var activeClipView: View? = null
    /**
     * Date text of the last clip row that showed a date header, kept across renderClip calls so
     * that only the first clip of each date gets a header.
     */
    internal var dateString: String? = null
    internal var fm: FragmentManager = supportFragmentManager
    internal lateinit var clipSection: LinearLayout

    override fun init() {
        Logger.log(Logger.Level.ANALYTICS, "False Alarm", "Visited")


        cameraGrid = findViewById(R.id.cameras_grid)
        clipsList = findViewById(R.id.clips_list)

        val system = ControlSystemsManager.currentSystem
        val capabilities = system?.capabilities

        // Systems that can verify alarms get the cancel and verify buttons and hide the dealer
        // call section; all others hide the cancel and verify section and get the dealer call and
        // disarm buttons.
        if (system != null && capabilities != null && capabilities.canVerifyAlarm) {
            findViewById<View>(R.id.cancel_call_section)?.visibility = View.GONE
            findViewById<View>(R.id.false_alarm_button)?.setOnClickListener {
                uiTryTo {
                    DialogHelper.alert(this@FalseAlarmActivity, R.string.attempting_to_cancel)
                    try {
                        AlarmManager.cancelAlarm()
                        DialogHelper.alert(
                            this@FalseAlarmActivity,
                            R.string.alarm_cancelled,
                            R.string.cancelled_message
                        )
                    } catch (error: APIError) {
                        DialogHelper.alert(
                            this@FalseAlarmActivity,
                            R.string.received_late,
                            R.string.alarm_cannot_cancel
                        )
                    } finally {
                        // Runs whether cancelling succeeded or threw, so the user always leaves
                        // this screen after trying.
                        goToUserCode()
                    }
                }
            }

            findViewById<View>(R.id.verify_alarm_button)?.setOnClickListener { v ->
                DialogHelper.alert(this@FalseAlarmActivity, R.string.attempting_to_verify)
                uiTryTo {
                    try {
                        AlarmManager.verifyAlarm()
                        DialogHelper.alert(
                            this@FalseAlarmActivity,
                            R.string.alarm_verified,
                            R.string.alarm_verify_message
                        )
                    } catch (error: APIError) {
                        // Shows the API error's own text when it has one, otherwise the
                        // late-receipt message.
                        DialogHelper.alert(
                            this@FalseAlarmActivity,
                            error.message ?: getString(R.string.received_late)
                        )
                    } finally {
                        goToUserCode()
                    }
                }
            }
        } else {
            findViewById<View>(R.id.cancel_verify_section)?.visibility = View.GONE

            val callDealerButton = ViewHelper.find(this, R.id.call_dealer_button) as TextView
            callDealerButton.text = DealerInfoManager.getInfo().name

            // Draws the call icon glyph from the icon font as a 25-unit bitmap in the inverted
            // text colour, then places it at the start side of the button.
            val color = resources.getColor(R.color.inverted_text)
            val typeface = ResourcesCompat.getFont(this, R.font.ionicons)
            val bitmap = ViewHelper.drawText(
                this, getString(R.string.ionicon_android_call),
                25, color, false, false, typeface
            )
            val drawable = BitmapDrawable(resources, bitmap)
            callDealerButton.setCompoundDrawablesRelativeWithIntrinsicBounds(
                drawable,
                null,
                null,
                null
            )

            findViewById<View>(R.id.call_dealer_button)?.setOnClickListener {
                try {
                    val intent = Intent(Intent.ACTION_CALL)
                    // ACTION_CALL places the call directly and needs the call permission; without
                    // it Android throws SecurityException, and the catch below falls back to
                    // ACTION_DIAL, which only opens the dialer with the number filled in.
                    intent.data = Uri.parse("tel:" + DealerInfoManager.getInfo().phone1)
                    startActivity(intent)
                    hosting = true
                } catch (error: ActivityNotFoundException) {
                    Log.e(FalseAlarmActivity::class.java.toString(), error.toString())
                } catch (error: SecurityException) {
                    val intent = Intent(Intent.ACTION_DIAL)
                    intent.data = Uri.parse("tel:" + DealerInfoManager.getInfo().phone1)
                    startActivity(intent)
                    hosting = true
                }
            }

            findViewById<TextView>(R.id.old_false_alarm_button)?.setOnClickListener { _ ->
                DialogHelper.alert(this@FalseAlarmActivity, R.string.attempting_to_disarm)
                uiTryTo {
                    try {
                        // Falls back to an empty system type when there is no current system,
                        // panel or arming system.
                        val armingSystem =
                            ControlSystemsManager.currentSystem?.panel?.armingSystem ?: ""
                        ArmedStatusManager.uiDisarm(systemType = armingSystem)
                        DialogHelper.alert(this@FalseAlarmActivity, R.string.disarmed)
                    } catch (error: APIError) {
                        // The disarm path shows the error message directly, with no fallback text
                        // as on the verify path.
                        DialogHelper.alert(this@FalseAlarmActivity, error.message!!)
                    } finally {
                        goToUserCode()
                    }
                }
            }
        }

        clipSection = findViewById(R.id.clips_section)

        cameraViewer = findViewById(R.id.camera_frame)
        clipViewer = findViewById(R.id.clip_fragment_holder)
        // The clip viewer starts hidden and is shown only by showClip.
        clipViewer.visibility = View.GONE
        findViewById<View>(R.id.camera_close_button).setOnClickListener {
            hideCamera()
        }

        // Skips all channel loading when cameras are not available and shows the fallback message
        // instead.
        if (!CamerasTab.available()) {
            showNoCameras()
        } else {
            uiTryTo {
                renderCameras()
            }
        }

    }

    /**
     * Back does not pop the activity; it goes through the same teardown as the action buttons.
     */
    override fun onBackPressed() {
        goToUserCode()
    }

    /**
     * Collects the account's own channels, adds channels from shared video providers when any
     * manufacturer is available, and renders clips and then tiles. An empty result or an APIError
     * both lead to showNoCameras.
     */
    private suspend fun renderCameras() {
        var cameras: MutableList<PlayableVideoStream>
        try {
            cameras = VideoManager.getChannels().toMutableList()
            val manufacturers = SharedVideoManager.getAvailableCameraManufacturers()
            if (manufacturers.isNotEmpty()) {
                val sharedCameras = SharedVideoManager.getVideoChannels(manufacturers)
                cameras.addAll(sharedCameras)
            }

            if (cameras.isEmpty()) {
                showNoCameras()
                return
            }

            // Starts clip loading before the tiles are built; renderClips returns at once and
            // fills the list later.
            renderClips(cameras)
            for (camera in cameras) {
                renderCamera(camera)
            }
        } catch (error: APIError) {
            showNoCameras()
        }
    }

    private fun showNoCameras() {
        val msg = findViewById<TextView>(R.id.burg_message)
        // Shows the alarm message passed in the launching intent's "burgMessage" extra in place of
        // the camera section.
        msg?.text = intent?.extras?.getString("burgMessage")

        findViewById<View>(R.id.camera_section)?.visibility = View.GONE
        msg?.visibility = View.VISIBLE

        showNoClips()
    }

    private fun showNoClips() {
        findViewById<View>(R.id.no_clips)?.visibility = View.VISIBLE
        clipsList.visibility = View.GONE
    }


    /**
     * Starts one async clip fetch per channel in localScope, then waits for all of them on the UI
     * side. If localScope is null the deferred is null and that channel adds no clips.
     */
    private fun renderClips(cameras: Collection<PlayableVideoStream>) {
        val promises = cameras.mapTo(mutableListOf()) { localScope?.async { getClips(it) } }
        uiTryTo {
            val clips = mutableListOf<Clip>()
            promises.map { it?.await() }.forEach {
                if (it != null) {
                    clips.addAll(it)
                }
            }

            // Keeps only clips newer than ten minutes: at 12:00 the cutoff is 11:50, so a clip
            // from 11:52 stays and one from 11:45 is dropped.
            val lastVideo = clips.filter {
                val dateFromNow = Period().withMinutes(10)
                val now = DateTime()
                it.createdAt.isAfter(now.minus(dateFromNow))
            }

            val sortedClips = lastVideo.toMutableList()
            // An empty result shows the no-clips state; the sort and loop below then do nothing.
            if (sortedClips.count() == 0) showNoClips()
            sort(sortedClips)

            for (clip in sortedClips) {
                renderClip(clip)
            }
        }
    }

    /**
     * Returns nothing for channels without clip support. Otherwise it reads the channel's clips
     * and calls itself again while the pager still has pages and the last clip is not yet older
     * than the ten-minute cutoff.
     */
    private suspend fun getClips(channel: PlayableVideoStream): List<Clip> {
        if (!channel.supportsClips) {
            return mutableListOf()
        }
        val clips = ClipManager.get(channel.id)
        val dateFrom = Period().withMinutes(10)
        val now = DateTime()
        val cutoff = now.minus(dateFrom)

        // An empty pager means nothing more can be loaded, so the clips gathered so far are
        // returned.
        if (ClipManager.getPager(channel.id).empty) {
            return clips
        }
        if (clips.lastOrNull()?.createdAt?.isBefore(cutoff) == true) {
            return clips
        }

        // Keep loading until the oldest loaded clip is older than ten minutes
        return getClips(channel)
    }

    private fun renderClip(clip: Clip) {
        // Requires that VideoManager already holds the clip's channel and that channel's device;
        // the !! assertions throw otherwise.
        val channel = VideoManager.channels[clip.cameraId]!!
        val layoutInflater = LayoutInflater.from(this)
        val device = VideoManager.devices[channel.videoDeviceId]!!
        val view = layoutInflater.inflate(R.layout.partial_clip, clipsList, false)
        val clipDate = TimeHelper.formatDate(clip.createdAt, device.timeZone)
        val clipDateView = ViewHelper.find(view, R.id.dateText) as TextView
        clipDateView.text = clipDate
        clipDateView.textColor = Colors.get(R.color.white_text)
        val date = TimeHelper.formatDate(clip.createdAt, device.timeZone)
        // Because clips arrive newest first and dateString persists, a clip whose date differs
        // from the previous one shows the date header and hides the divider. For example, three
        // clips on one date give one header followed by two divider rows.
        val showDividerBar = date != dateString
        view.findViewById<View>(R.id.divider).setBackgroundColor(resources.getColor(R.color.dark_red))
        if (showDividerBar) {
            dateString = date
        }
        view.findViewById<View>(R.id.date_break).visibility = if (showDividerBar) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.divider).visibility =
            if (showDividerBar) View.GONE else View.VISIBLE
        view.findViewById<View>(R.id.clip_layout).setBackgroundColor(Color.TRANSPARENT)
        if (clip == activeClip) {
            // 0x40000000 is black at alpha 0x40, a translucent highlight matching the one
            // updateClipView applies.
            view.setBackgroundColor(0x40000000)
        } else {
            view.setBackgroundColor(Color.TRANSPARENT)
        }
        view.findViewById<View>(R.id.camera_name).visibility = View.VISIBLE
        val cameraName = view.findViewById<TextView>(R.id.camera_name)
        cameraName.text = channel.name
        cameraName.textColor = Colors.get(R.color.white_text)
        val clipName = ViewHelper.find(view, R.id.name) as TextView
        clipName.text = clip.name
        clipName.textColor = Colors.get(R.color.white_text)

        val clipTime = ViewHelper.find(view, R.id.time) as TextView
        clipTime.text = TimeHelper.formatTime(clip.createdAt, device.timeZone)
        clipTime.textColor = Colors.get(R.color.white_text)
        view.findViewById<View>(R.id.lock).visibility = if (!clip.flagged) View.GONE else View.VISIBLE
        // A click records the clip as active and hands the row view to showClip, which moves the
        // highlight to it.
        view.setOnClickListener {
            activeClip = clip
            showClip(clip, view)
        }
        clipsList.addView(view)
    }

    /**
     * Clears armed status and disconnects the panel before switching to MainActivity, so the next
     * screen starts without this alarm session.
     */
    fun goToUserCode() {
        uiTryTo {
            ArmedStatusManager.clear()
            PanelManager.disconnect2()
            switchTo(MainActivity::class.java)
        }
    }

    fun renderCamera(camera: PlayableVideoStream) {
        val context = this
        val layoutInflater = LayoutInflater.from(context)
        val b = layoutInflater.inflate(R.layout.tile, cameraGrid, false) as ViewGroup

        // Tiles are square with half the screen width as the side: on a 1080-pixel-wide screen
        // each tile is 540 by 540 pixels, so two fit in a row.
        val size = resources.displayMetrics.widthPixels
        val halfWidth: Int = size / 2

        val lParams = RelativeLayout.LayoutParams(halfWidth, halfWidth)
        b.layoutParams = lParams
        // A 2 dp inset is converted to pixels and applied on all sides as spacing between tiles.
        val insetSize = ViewHelper.convertDiptoPix(context, 2.0f)

        b.setPadding(insetSize, insetSize, insetSize, insetSize)

        ViewBuilder.channelBox(context, camera, b)

        b.setOnClickListener {
            showCamera(camera)
        }

        cameraGrid.addView(b)
    }

    /**
     * Destroys the live controller before clearing its holder, then shows the grid again.
     */
    fun hideCamera() {
        cameraController?.onDestroy()
        cameraViewer.visibility = View.GONE
        cameraGrid.visibility = View.VISIBLE
        cameraController = null
        val container = cameraViewer.findViewById<View>(R.id.camera_fragment_holder) as ViewGroup
        container.removeAllViews()
    }

    fun showCamera(c: PlayableVideoStream) {
        // Closes any open clip first, so the clip player and the live view are never shown
        // together.
        if (fm.findFragmentByTag("clip") != null) {
            hideClip()
        }
        val container = cameraViewer.findViewById<View>(R.id.camera_fragment_holder) as ViewGroup
        container.removeAllViews()

        uiTryTo {
            cameraController =
                c.play(ControlSystemsManager.currentSystem?.id!!, this, container)
            cameraController?.hideControls()
        }
        cameraViewer.visibility = View.VISIBLE
        cameraGrid.visibility = View.GONE
    }

    /**
     * Removes the clip fragment if present and restores the grid. It expects activeClipView to be
     * set, which showClip ensures through updateClipView.
     */
    fun hideClip() {
        val trans = fm.beginTransaction()
        if (fm.findFragmentByTag("clip") != null) {
            trans.remove(fm.findFragmentByTag("clip")!!)
        }
        // commitAllowingStateLoss lets the transaction go through even after the activity state
        // has been saved, instead of throwing.
        trans.commitAllowingStateLoss()
        clipViewer.visibility = View.GONE
        cameraGrid.visibility = View.VISIBLE
        activeClipView!!.setBackgroundColor(Color.TRANSPARENT)
        activeClip = null
        activeClipView = null
    }

    /**
     * Moves the translucent highlight from the previously active row to the new one.
     */
    private fun updateClipView(v: View) {
        if (activeClipView != null) {
            activeClipView!!.setBackgroundColor(Color.TRANSPARENT)
        }
        activeClipView = v
        activeClipView!!.setBackgroundColor(0x40000000)
    }

    /**
     * Stops any live camera, then either reuses the existing "clip" fragment by stopping it and
     * playing the new URL, or adds a new VideoPlayerFragment with the URL in its arguments and a
     * close button that calls hideClip.
     */
    fun showClip(c: Clip, v: View) {
        updateClipView(v)
        hideCamera()
        val clipFragment =
            supportFragmentManager.findFragmentByTag("clip") as VideoPlayerFragment?
        if (clipFragment != null) {
            clipFragment.stop()
            clipFragment.setUrl(c.url)
            clipFragment.play()
        } else {
            val trans = supportFragmentManager.beginTransaction()
            val frag = VideoPlayerFragment()
            frag.showCloseButton()
            frag.setCancelAction {
                hideClip()
            }

            val args = Bundle()
            args.putSerializable("url", c.url)
            frag.arguments = args

            trans.add(R.id.clip_fragment_holder, frag, "clip")
            trans.commitAllowingStateLoss()
        }
        clipViewer.visibility = View.VISIBLE
        cameraGrid.visibility = View.GONE

        // Scrolls the page to the top after 100 ms so the clip viewer at the top comes into view
        // after the visibility changes take effect.
        Handler().postDelayed({
            val scrollView = findViewById<ScrollView>(R.id.scrollView)
            scrollView?.smoothScrollTo(0, 0)
        }, 100)
    }

    private fun sort(clips: MutableList<Clip>) {
        // Compares c2 to c1, so the list is ordered newest first, which the date header logic in
        // renderClip relies on.
        Collections.sort(clips) { c1, c2 -> c2.createdAt.compareTo(c1.createdAt) }
    }
}
