/*
 * Shows each room as a tile with a thumbnail, the room name as a caption along the bottom and,
 * unless the section is in activate mode, an edit or delete icon in the top corner. collect
 * rebuilds the cell list from RoomsManager and refreshes the adapter. makeView then resolves each
 * cell back to a room by id in RoomsManager.rooms and builds its tile. Tapping a tile routes on
 * the current action: delete after confirmation and reload, open the edit screen, or show the
 * room.
 */
package com.ralrevio.virtualkeypad.sections

import android.graphics.drawable.BitmapDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.ralrevio.virtualkeypad.MenuActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.RoomActivity
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.Fonts
import com.ralrevio.virtualkeypad.helpers.StringHelper
import com.ralrevio.virtualkeypad.managers.RoomsManager
import com.ralrevio.virtualkeypad.managers.spin
import com.ralrevio.virtualkeypad.managers.unspin
import com.ralrevio.virtualkeypad.models.video_models.VideoChannel
import com.ralrevio.virtualkeypad.tabs.RoomsTab
import com.ralrevio.virtualkeypad.views.CellID
import com.ralrevio.virtualkeypad.helpers.squareLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.anko.alignParentBottom
import org.jetbrains.anko.alignParentEnd
import org.jetbrains.anko.alignParentTop
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

class RoomSection(activity: MenuActivity, showAll: Boolean = true) : Section(activity, showAll) {
    override val supportsChange = true
    override val name = context.getString(R.string.rooms)
    override val useList: Boolean = false
    override val tabKey: String = RoomsTab.key()

    internal var channels: MutableList<VideoChannel> = ArrayList()

    /**
     * The collection is cleared before refilling, so repeated calls never accumulate duplicate
     * cells. Each new cell's include flag is then recomputed from membership in included, which
     * lets the selection survive a reload.
     */
    override suspend fun collect() {
        val rooms = RoomsManager.get()

        collection.clear()
        rooms.forEach { collection.add(CellID(it)) }
        collection.forEach { it.include = included.contains(it) }

        notifyDataSetChanged()
    }

    override fun makeView(item: CellID, parent: ViewGroup, convertView: View?): View {
        // A cell whose room no longer exists, for example after a delete, still yields a view: the
        // recycled one if present, otherwise an empty View.
        val room = RoomsManager.rooms.find { it.id == item.id } ?: return convertView ?: View(parent.context)

        return parent.context.squareLayout {
            backgroundResource = R.color.section_background

            val layout = relativeLayout {

                // The image fills the whole tile. The caption and the icon are added after it, so
                // the RelativeLayout draws them on top of the picture.
                val imageView = imageView {
                    scaleType = ImageView.ScaleType.CENTER_CROP

                }.lparams(matchParent, matchParent)

                textView {
                    backgroundResource = R.color.white
                    textSize = 17f
                    isAllCaps = true
                    singleLine = true
                    gravity = Gravity.CENTER
                    text = room.name
                    textColor = Colors.get(R.color.gray)

                }.lparams(matchParent, wrapContent) {
                    alignParentBottom()
                }

                // EDIT gets the settings glyph; any other non-activate action, such as DELETE,
                // gets the trashcan glyph.
                if (action != Action.ACTIVATE) {
                    textView {
                        typeface = Fonts.dmpIcons
                        textColor = Colors.get(R.color.accent_text)
                        padding = dip(5)

                        maxLines = 1
                        singleLine = true
                        textAlignment = View.TEXT_ALIGNMENT_CENTER
                        textSize = 30f
                        padding = 15
                        backgroundResource = R.color.navbar
                        textColor = Colors.get(R.color.white)
                        setText(if (action == Action.EDIT) R.string.dmpicon_settings else R.string.dmpicon_trashcan)
                    }.lparams {
                        alignParentEnd()
                        alignParentTop()
                    }
                }

                // The thumbnail loads asynchronously on the main dispatcher. If localScope is
                // null, nothing is launched and the image stays blank with no spinner.
                localScope?.launch(Dispatchers.Main) {
                    imageView.spin()
                    try {
                        try {
                            val thumbnail = RoomsManager.getThumbnail(room.id)
                            imageView.setImageDrawable(BitmapDrawable(resources, thumbnail))
                        } catch (e: Throwable) {
                            // Show a placeholder when the thumbnail can't be loaded
                            imageView.setImageDrawable(ContextCompat.getDrawable(parent.context, R.drawable.unable_to_load_image))
                        }
                    } finally {
                        imageView.unspin()
                    }
                }
            }

            // The tile takes the parent's full width and a fixed height of 600 pixels, not dp.
            layoutParams = ViewGroup.LayoutParams(matchParent, 600)

            setOnClickListener {
                uiTryTo {
                    when (action) {
                        Action.DELETE -> {
                            // Declining the confirmation returns early, before any spinner starts
                            // or anything is deleted.
                            if (!DialogHelper.confirm(hostActivity, StringHelper.confirmDelete(hostActivity, room.name)))
                                return@uiTryTo

                            // The spinner covers the tile while the delete and reload run. The
                            // finally block removes it even if either one throws.
                            layout.spin()
                            try {
                                RoomsManager.delete(room)
                                // Reloading rebuilds the cells and calls notifyDataSetChanged, so
                                // the deleted room's tile disappears.
                                collect()
                            } finally {
                                layout.unspin()
                            }
                        }

                        Action.EDIT -> RoomActivity.edit(hostActivity, room)
                        else -> RoomActivity.show(hostActivity, room)
                    }
                }
            }
        }
    }
}
