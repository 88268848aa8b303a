package com.ralrevio.virtualkeypad

import android.view.View

class ReadyMenuToggleClickListener(
    private val menu: ReadyMenuHandler
) : View.OnClickListener {

    /**
     * Checks run in priority order: an open favorites bar wins, then an active arming selection,
     * and only otherwise are the controls toggled.
     */
    override fun onClick(view: View) {
        // If we're currently showing favorites, restore the buttons
        if (menu.activity.favoritesBar.visibility == View.VISIBLE) {
            menu.activity.favoritesBar.visibility = View.GONE
            // Closing favorites always brings the controls back, so the view is never left with
            // both hidden.
            menu.activity.findViewById<View>(R.id.controls_layout).visibility = View.VISIBLE
        } else if (menu.activity.armingMenu.isActive()) {
            // But if we're in an active arming selection, cancel the selection
            menu.activity.armingMenu.close()
        } else {
            // Toggle showing the controls
            if (menu.activity.findViewById<View>(R.id.controls_layout).visibility == View.VISIBLE) {
                menu.activity.findViewById<View>(R.id.controls_layout).visibility = View.GONE
            } else {
                menu.activity.findViewById<View>(R.id.controls_layout).visibility = View.VISIBLE
            }
        }
    }
}
