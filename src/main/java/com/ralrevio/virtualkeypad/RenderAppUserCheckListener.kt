/*
 * Re-renders the activity's app-user section on every checked change, ignoring which button
 * changed and its state.
 */
package com.ralrevio.virtualkeypad

import android.widget.CompoundButton

internal class RenderAppUserCheckListener(private val activity: UserOverviewActivity) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
        activity.renderAppUser()
    }
}
