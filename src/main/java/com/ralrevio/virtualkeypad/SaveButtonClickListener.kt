/*
 * Forwards save button clicks to the overview activity's save method.
 */
package com.ralrevio.virtualkeypad

import android.view.View

class SaveButtonClickListener(private val activity:UserOverviewActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.save()
    }
}
