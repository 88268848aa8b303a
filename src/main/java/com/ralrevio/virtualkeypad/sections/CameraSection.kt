/*
 * Builds a grid section of camera tiles for one control system. collect gathers playable streams
 * from VideoManager and, when any camera manufacturers are found, from SharedVideoManager, then
 * rebuilds the shared collection and notifies the adapter. makeView looks each CellID back up in
 * the matching manager's channels map and draws a square tile with a name bar, an optional edit
 * badge and a snapshot loaded on the main dispatcher. Tapping a tile starts CameraEditActivity or
 * CameraView, passing the system and stream as Serializable extras.
 */
package com.ralrevio.virtualkeypad.sections

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.ralrevio.virtualkeypad.CameraEditActivity
import com.ralrevio.virtualkeypad.CameraView
import com.ralrevio.virtualkeypad.MenuActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.helpers.Fonts
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.SharedVideoManager
import com.ralrevio.virtualkeypad.managers.VideoManager
import com.ralrevio.virtualkeypad.managers.spin
import com.ralrevio.virtualkeypad.managers.unspin
import com.ralrevio.virtualkeypad.models.ControlSystem
import com.ralrevio.virtualkeypad.models.video_models.PlayableVideoStream
import com.ralrevio.virtualkeypad.tabs.CamerasTab
import com.ralrevio.virtualkeypad.views.CellID
import com.ralrevio.virtualkeypad.helpers.squareLayout
import java.io.Serializable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.anko.alignParentBottom
import org.jetbrains.anko.alignParentEnd
import org.jetbrains.anko.alignParentTop
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

/**
 * currentSystem may be null; lookups then pass a null id, and the panel_id extra falls back to 0.
 */
open class CameraSection(
    val currentSystem: ControlSystem?,
    activity: MenuActivity,
    showAll: Boolean = true
) : Section(activity, showAll) {

    override val useList: Boolean = false
    override val supportsChange: Boolean = true
    override val name: String = context.getString(R.string.cameras)
    override val iconId: Int = R.string.dmpicon_video
    override val tabKey: String = CamerasTab.key()
    override val priority: Int = CAMERA_KEY

    /**
     * Reads ControlSystemsManager.currentSystem once, at construction, so this section does not
     * follow later changes to the current system.
     */
    constructor(activity: MenuActivity, showAll: Boolean = true) : this(ControlSystemsManager.currentSystem, activity, showAll)

    override suspend fun collect() {
        val videoChannels = arrayListOf<PlayableVideoStream>()

        // VideoManager channels come first, and shared-manufacturer channels are appended only
        // when at least one manufacturer is available; the list is re-sorted by name below, so
        // this order does not reach the view.
        videoChannels.addAll(VideoManager.getChannels(currentSystem?.id))

        val manufacturers = SharedVideoManager.getAvailableCameraManufacturers(currentSystem)

        if (manufacturers.isNotEmpty()) {
            videoChannels.addAll(SharedVideoManager.getVideoChannels(manufacturers, currentSystem?.id))
        }

        // Clearing before refilling lets collect run again without duplicating cells.
        collection.clear()
        // Add cells for all supported channels, sorted by name
        videoChannels
            .filter { it.isSupported }
            .sortedBy { it.name }
            .mapTo(collection) { CellID(it) }

        // A cell's include flag is rebuilt from whether an equal CellID sits in included, so
        // inclusion carries over when the list is rebuilt.
        collection.forEach { cell ->
            cell.include = cell in included
        }

        notifyDataSetChanged()
    }

    override fun makeView(item: CellID, parent: ViewGroup, convertView: View?): View {
        // Get the channel for this item
        val channel: PlayableVideoStream = if (item.type == CellID.Type.CHANNEL) {
            // CHANNEL cells resolve through VideoManager and every other type through
            // SharedVideoManager; if the id is missing from that map, the recycled view (or an
            // empty View) is returned in place of a tile.
            VideoManager.channels[item.id] ?: return convertView ?: View(parent.context)
        } else
            SharedVideoManager.channels[item.id] ?: return convertView ?: View(parent.context)
        // Setup a squarelayout (equal width and height)
        val layout = parent.context.squareLayout {
            backgroundResource = R.color.section_background

            // Add a child relative layout
            relativeLayout {
                // Add an imageview child
                val imageViewChild = imageView {
                    // CENTER_CROP fills the whole tile with the snapshot, cropping its edges
                    // rather than letterboxing.
                    scaleType = ImageView.ScaleType.CENTER_CROP

                }.lparams(width = matchParent, height = matchParent)

                // Add a textview aligned to the bottom
                textView {
                    backgroundResource = R.color.control_background
                    textSize = 17f
                    isAllCaps = true
                    singleLine = true
                    gravity = Gravity.CENTER
                    text = channel.name
                    textColor = Colors[R.color.high_contrast_text]
                }.lparams(width = matchParent, height = wrapContent) {
                    alignParentBottom()
                }

                // Is this editable, and the action is edit?
                if (action == Action.EDIT && channel.supportsEdit()) {
                    // Overlay an edit button
                    textView {
                        typeface = Fonts.dmpIcons

                        textColor = Colors[R.color.accent_text]
                        val _5dp = dip(5)
                        setPadding(_5dp, _5dp, _5dp, _5dp)
                        maxLines = 1
                        singleLine = true
                        textAlignment = View.TEXT_ALIGNMENT_CENTER
                        textSize = 30f
                        // This raw-pixel padding comes after the 5dp padding above, so it replaces
                        // it; likewise the white textColor below replaces accent_text.
                        setPadding(15, 15, 15, 15)
                        backgroundResource = R.color.navbar
                        textColor = Colors[R.color.white]
                        setText(R.string.dmpicon_settings)
                    }.lparams(wrapContent, wrapContent) {
                        alignParentEnd()
                        alignParentTop()
                    }
                }

                // Call in the async image loader component
                localScope?.launch(Dispatchers.Main) {
                    // The spinner runs while getSnapshot suspends. Any Throwable shows the
                    // unable_to_load_image drawable instead, and finally stops the spinner in both
                    // cases. If localScope is null, nothing is launched and no snapshot is
                    // requested.
                    imageViewChild.spin()

                    try {
                        val snapshot = channel.getSnapshot()

                        imageViewChild.setImageDrawable(BitmapDrawable(resources, snapshot))
                    } catch (exc: Throwable) {
                        // Something bad happened, tell the user
                        imageViewChild.setImageDrawable(ContextCompat.getDrawable(parent.context, R.drawable.unable_to_load_image))
                    } finally {
                        imageViewChild.unspin()
                    }
                }
            }

            layoutParams = ViewGroup.LayoutParams(matchParent, 600)
            setOnClickListener {
                // In edit mode, taps on channels that cannot be edited do nothing.
                if (action == Action.EDIT && !channel.supportsEdit())
                    return@setOnClickListener

                // Only CHANNEL cells in edit mode open CameraEditActivity. For example, a shared
                // channel whose supportsEdit is true, tapped in EDIT mode, still opens CameraView.
                val intent = Intent(hostActivity, if (item.type == CellID.Type.CHANNEL && action == Action.EDIT) CameraEditActivity::class.java else CameraView::class.java)

                // Tell it what system/panel its for, and what channel ID this is
                intent.putExtra("control_system", currentSystem as Serializable?)
                // The cast requires the stream to be Serializable; otherwise the tap throws
                // ClassCastException.
                intent.putExtra("camera", channel as Serializable)
                intent.putExtra("panel_id", currentSystem?.id ?: 0)

                hostActivity.startActivity(intent)
            }
        }

        // Return the view
        return layout
    }
}
