/*
 * Handles a tap on a favorite by disabling the view, vibrating and activating the favorite, then
 * after three seconds showing the controls, hiding the favorites bar and returning to the ready
 * menu.
 */
package com.ralrevio.virtualkeypad

import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.ralrevio.virtualkeypad.managers.FavoriteManager
import com.ralrevio.virtualkeypad.managers.SpinnerManager
import com.ralrevio.virtualkeypad.models.Favorite

class FavoriteClickListener(
    private val iconView: TextView,
    private val v: View,
    private val favorite: Favorite,
    private val menu: ReadyMenuHandler,
    private val inflater: LayoutInflater,
    private val handler: Handler
): View.OnClickListener {
    override fun onClick(view: View?) {

        menu.activity.uiTryTo({
            SpinnerManager.hideSpin(iconView)
            menu.activity.vibrate()
            v.isEnabled = false

            // Clearing earlier callbacks on this handler leaves only one pending restore, so each
            // tap restarts the three-second timer.
            handler.removeCallbacksAndMessages(null)
            handler.postDelayed({
                menu.activity.findViewById<View>(R.id.controls_layout).visibility = View.VISIBLE
                menu.activity.favoritesBar.visibility = View.GONE
                menu.activity.readyMenu()
            }, 3000)

            // The restore is queued before activation is requested, so it still runs if this call
            // throws.
            FavoriteManager.uiActivate(favorite)
        }, {
            // Reverses hideSpin and re-enables the view so the favorite can be tapped again.
            SpinnerManager.hideUnspin(iconView)
            v.isEnabled = true
        })
    }
}
