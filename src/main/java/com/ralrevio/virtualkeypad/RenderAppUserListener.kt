/*
 * Calls the activity's renderAppUser on any checked change; the button and its new state go
 * unused.
 */
package com.ralrevio.virtualkeypad

import android.widget.CompoundButton

internal class RenderAppUserListener(private val activity: UserOverviewActivity) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
        activity.renderAppUser()
    }
}
