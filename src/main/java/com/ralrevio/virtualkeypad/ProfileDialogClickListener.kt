/*
 * Opens the activity's profile dialog whenever the bound view is clicked.
 */
package com.ralrevio.virtualkeypad

import android.view.View

internal class ProfileDialogClickListener(private val activity: UserOverviewActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        activity.showProfileDialog()
    }
}
