/*
 * Opens the activity's area dialog whenever the bound view is clicked.
 */
package com.ralrevio.virtualkeypad

import android.view.View

internal class AreaDialogClickListener(private val activity: UserOverviewActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        activity.showAreaDialog()
    }
}
