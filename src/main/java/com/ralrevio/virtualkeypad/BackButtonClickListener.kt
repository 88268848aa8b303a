package com.ralrevio.virtualkeypad

import android.view.View

class UserOverviewActivityInitFields14(private val activity:UserOverviewActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        // Leaves the screen without calling save.
        activity.finish()
    }
}
