/*
 * Finishes the given user overview activity whenever the back button is clicked.
 */
package com.ralrevio.virtualkeypad

import android.view.View

class BackButtonClickListener(private val activity:UserOverviewActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        activity.finish()
    }
}
