/*
 * Opens the activity's time dialog whenever the attached view is clicked.
 */
package com.ralrevio.virtualkeypad

import android.view.View

internal class ExpiryClickListener (private val activity: UserOverviewActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.showTimeDialog()
    }
}
