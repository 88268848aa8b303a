/*
 * Switches from the controls layout to the favorites bar on click, with a vibration first.
 */
package com.ralrevio.virtualkeypad

import android.view.View

class ControlsToggleClickListener(private val activity: HikDoorbellViewActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        activity.vibrate()
        // When the bar is already showing, the surface view's click handling takes over.
        if (activity.favoritesBar.visibility == View.VISIBLE) activity.surfaceView.performClick()
        else {
            activity.findViewById<View>(R.id.controls_layout).visibility = View.GONE
            activity.favoritesBar.visibility = View.VISIBLE
        }
    }

}
