/*
 * Lists the user's favorites as a section of cells. collect() rebuilds the cell list from
 * FavoriteManager, marks each cell from the inherited included set, then notifies the adapter.
 * renderCell() looks a cell's favorite up by its id, fills in the name and icon, and builds one
 * button for each of the activate, edit and delete modes. A confirmed delete calls collect() again
 * so the list reflects the removal.
 */
package com.ralrevio.virtualkeypad.sections

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ralrevio.virtualkeypad.FavoriteEditActivity
import com.ralrevio.virtualkeypad.MenuActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.Fonts
import com.ralrevio.virtualkeypad.helpers.StringHelper
import com.ralrevio.virtualkeypad.helpers.ViewHelper
import com.ralrevio.virtualkeypad.managers.FavoriteManager
import com.ralrevio.virtualkeypad.managers.unspin
import com.ralrevio.virtualkeypad.tabs.FavoritesTab
import com.ralrevio.virtualkeypad.views.CellID
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.button
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.verticalMargin

class FavoriteSection(activity: MenuActivity, showAll: Boolean = true)
    : Section(activity, showAll) {

    override val supportsChange = true
    override val name = this.context.getString(R.string.favorites)
    override val iconId = R.string.dmpicon_favorite
    override val tabKey = FavoritesTab.key()

    override val priority = Section.FAVORITE_KEY

    /**
     * Clearing first means repeated calls replace the cells instead of appending duplicates.
     */
    override suspend fun collect() {
        val favorites = FavoriteManager.get()

        this.collection.clear()

        favorites.forEach {
            this.collection.add(CellID(it))
        }

        // Runs only after every favorite has been added, so each new cell's include flag comes
        // from the included set.
        for (id in this.collection) {
            id.include = this.included.contains(id)
        }

        this.notifyDataSetChanged()
    }

    override fun renderCell(view: View, cell: CellID) {
        // If no favorite matches the cell's id, for example after it was deleted, the cell is left
        // unfilled and gets no buttons.
        val favorite = FavoriteManager.findByNumber(cell.id) ?: return

        (view.findViewById<View>(R.id.name) as TextView).text = favorite.name

        val icon = view.findViewById<View>(R.id.icon) as TextView
        icon.setText(ViewHelper.getFavoriteIcon(favorite.appIcon))

        // Each action mode renders its own button into the cell's modal area
        modes(view.findViewById<View>(R.id.modal) as ViewGroup) {

            mode(Action.ACTIVATE) {
                button {
                    horizontalPadding = dip(10)
                    backgroundResource = R.drawable.rounded_accent_border
                    textColor = Colors.get(R.color.accent_text)

                    // The label switches to activating while uiActivate runs, and the second block
                    // passes its label back to activate.
                    setOnClickListener {
                        setText(R.string.activating)

                        uiTryTo({
                            FavoriteManager.uiActivate(favorite)
                        }, {
                            setText(R.string.activate)
                        })
                    }

                    // This is the label the button shows before its first tap.
                    setText(R.string.activate)
                }.lparams { verticalMargin = dip(10) }
            }

            mode(Action.EDIT) {
                button {
                    typeface = Fonts.dmpIcons
                    setText(R.string.dmpicon_settings)
                    setPadding(0, 0, 0, 0)
                    textSize = 25f
                    backgroundResource = R.drawable.accent_border
                    textColor = Colors.get(R.color.accent_text)

                    setOnClickListener {
                        uiTryTo({
                            // hostActivity is passed in so the edit screen is opened from the
                            // hosting activity.
                            FavoriteEditActivity.edit(hostActivity, favorite)
                        })
                    }
                }.lparams { verticalMargin = dip(10) }
            }

            mode(Action.DELETE) {
                button {
                    typeface = Fonts.dmpIcons
                    setText(R.string.dmpicon_trashcan)
                    setPadding(0, 0, 0, 0)
                    textSize = 25f
                    backgroundColor = Colors.get(R.color.red)
                    textColor = Colors.get(R.color.white)
                    gravity = Gravity.CENTER

                    setOnClickListener {
                        uiTryTo({
                            val confirmed = DialogHelper.confirm(hostActivity, StringHelper.confirmDelete(hostActivity, favorite.name))

                            // Nothing changes unless the user confirms, so a cancelled dialog
                            // leaves the cell as it was.
                            if (confirmed) {
                                // The button is disabled and the icon hidden so the same favorite
                                // can't be deleted twice while the delete runs.
                                isEnabled = false
                                icon.visibility = View.INVISIBLE

                                // The second block calls unspin, shows the icon again and
                                // re-enables the button, which returns the cell to its normal
                                // state.
                                uiTryTo({
                                    FavoriteManager.delete(favorite)
                                    // Rebuilding through collect removes the deleted favorite's
                                    // cell and refreshes the adapter.
                                    this@FavoriteSection.collect()
                                }, {
                                    unspin()
                                    icon.visibility = View.VISIBLE
                                    isEnabled = true
                                })
                            }
                        })
                    }
                }.lparams { verticalMargin = dip(10) }
            }
        }
    }

    /**
     * Every cell uses this one layout, which must contain the name, icon and modal views that
     * renderCell looks up.
     */
    override fun getViewId(cell: CellID): Int {
        return R.layout.favorite_item
    }

}
