/*
 * Shows the panel's geofences as rows in a menu section. collect waits for the panel, geofence and
 * optional favorite loads, then rebuilds the cell list from GeofencesManager and refreshes the
 * adapter. makeView builds each row with Anko by looking up the fence with the cell's id in
 * panelFences. Tapping a row opens the fence for editing. In delete mode a trash button confirms,
 * spins the row icon, deletes the fence and reruns collect so the list refreshes.
 */
package com.ralrevio.virtualkeypad.sections

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT

import com.ralrevio.virtualkeypad.GeofenceEditActivity
import com.ralrevio.virtualkeypad.MenuActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.awaitAll
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.Fonts
import com.ralrevio.virtualkeypad.helpers.StringHelper
import com.ralrevio.virtualkeypad.managers.FavoriteManager
import com.ralrevio.virtualkeypad.managers.GeofencesManager
import com.ralrevio.virtualkeypad.managers.MobileDeviceManager
import com.ralrevio.virtualkeypad.managers.SpinnerManager
import com.ralrevio.virtualkeypad.tabs.GeofenceTab
import com.ralrevio.virtualkeypad.views.CellID

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.button
import org.jetbrains.anko.dip
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.padding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.view

class GeofenceSection(activity: MenuActivity, showAll: Boolean = true): Section(activity, showAll) {

    override val name: String = context.getString(R.string.geofences)

    override val tabKey: String = GeofenceTab.key()

    override suspend fun collect() {
        // The three loads are awaited together. The favorite load runs only when FavoriteManager
        // reports it is available. Fences are read again below rather than taken from this call's
        // results.
        awaitAll(
            { MobileDeviceManager.panelPromise.get() },
            { GeofencesManager.get() },
            { if (FavoriteManager.available()) FavoriteManager.get() }
        )
        val fences = GeofencesManager.get()
        // Clearing before refilling keeps a repeat call, such as the one after a delete, from
        // adding each fence a second time.
        collection.clear()
        for (fence in fences) {
            collection.add(CellID(fence))
        }
        // Rebuilt cells are new objects, so each include flag is set again from whatever
        // included.contains matches.
        for (ids in collection) {
            ids.include = included.contains(ids)
        }
        notifyDataSetChanged()
    }

    override val supportsChange = true

    override fun makeView(item: CellID, parent: ViewGroup, convertView: View?): View {
        // When panelFences has no fence with this cell's id, the recycled convertView is returned,
        // or a blank View if there is none.
        val fence = GeofencesManager.panelFences.find { it.id == item.id } ?: return convertView ?: View(parent.context)

        val layout = with(parent.context) {
            linearLayout {
                // Tapping anywhere on the row opens this fence in the edit screen.
                setOnClickListener { uiTryTo {
                    GeofenceEditActivity.edit(parent.context, fence)
                } }
                backgroundColor = Colors.get(R.color.section_background)

                // The icon is kept in a val so the delete handler below can swap it for a spinner.
                val icon = textView {
                    padding = dip(10)
                    typeface = Fonts.dmpIcons
                    textSize = 30F
                    textColor = Colors.get(R.color.high_contrast_text)
                    setText(R.string.dmpicon_geofence)
                }.lparams {
                    gravity = Gravity.CENTER_VERTICAL
                }

                textView {
                    textSize = 15F
                    textColor = Colors.get(R.color.high_contrast_text)
                    text = fence.name
                }.lparams {
                    gravity = Gravity.CENTER_VERTICAL
                }

                if (action == Action.DELETE) {
                    // This empty view has weight 1, so it takes the spare width and pushes the
                    // trash button to the row's right end.
                    view {
                    }.lparams(
                        width = WRAP_CONTENT,
                        height = WRAP_CONTENT,
                        weight = 1F
                    )

                    button {
                        typeface = Fonts.dmpIcons
                        setText(R.string.dmpicon_trashcan)
                        padding = 0
                        textSize = 25f
                        backgroundColor = Colors.get(R.color.red)
                        textColor = Colors.get(R.color.white)
                        gravity = Gravity.CENTER

                        setOnClickListener {
                            uiTryTo {
                                val msg = StringHelper.confirmDelete(parent.context, fence.name)
                                // If the user declines, the handler stops and nothing is deleted.
                                if (!DialogHelper.confirm(parent.context, msg)) return@uiTryTo
                                // The icon shows a spinner while the fence is being deleted
                                SpinnerManager.spin(icon)
                                icon.visibility = View.INVISIBLE
                                // The finally block restores the icon even if the delete or the
                                // reload throws.
                                try {
                                    GeofencesManager.delete(fence, this@GeofenceSection.context)
                                    // Reloading rebuilds the collection so the deleted fence's row
                                    // goes away.
                                    collect()
                                } finally {
                                    SpinnerManager.unspin(icon)
                                    icon.visibility = View.VISIBLE
                                }
                            }
                        }
                    }
                }
            }
        }

        return layout
    }
}
