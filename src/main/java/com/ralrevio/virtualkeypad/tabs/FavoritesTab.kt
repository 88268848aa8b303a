/*
 * Shows the favorites list as one FavoriteSection. The menu offers Add, Edit and Delete only when
 * the current system allows favorite editing, and always offers reordering. Refresh reloads
 * favorites through FavoriteManager.
 */
package com.ralrevio.virtualkeypad.tabs

import android.content.Context
import com.ralrevio.virtualkeypad.FavoriteEditActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.FavoriteManager
import com.ralrevio.virtualkeypad.sections.FavoriteSection
import com.ralrevio.virtualkeypad.sections.Section

class FavoritesTab : SectionTab() {
    override val doRefresh = true

    override fun name(): String = VirtualKeypadApplication.instance.getString(R.string.favorites)
    override fun icon(): String = VirtualKeypadApplication.instance.getString(R.string.dmpicon_favorite)
    /**
     * Needs both a live connection and FavoriteManager's own availability.
     */
    override fun available() = ControlSystemsManager.connected && FavoriteManager.available()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        section = FavoriteSection(activity, true)
    }

    override fun setMenu() {
        // Creating, editing and deleting favorites need the panel's favorite editing.
        if (ControlSystemsManager.currentSystem?.servicesManager?.favoriteEditEnabled == true) {
            controller.add(getString(R.string.add)) { uiTryTo { FavoriteEditActivity.create(getActivity()) } }
            controller.add(getString(R.string.edit)) { setAction(Section.Action.EDIT) }
            controller.add(getString(R.string.delete)) { setAction(Section.Action.DELETE) }
        }
        // Reordering is offered even when editing is turned off.
        addReorder()
    }

    override suspend fun refresh() {
        FavoriteManager.refresh()
    }

    companion object {
        fun key(): String = "Favorites"
    }
}
