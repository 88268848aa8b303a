package com.ralrevio.virtualkeypad

import android.view.View

internal class UserOverviewActivityInitFields10 (private val activity: UserOverviewActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        // Every click opens the time dialog; the clicked view is ignored.
        activity.showTimeDialog()
    }
}
