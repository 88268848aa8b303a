/*
 * Counts taps in the tab's shared counter; the tenth tap while debug is off asks for confirmation,
 * then enables debug and redraws its section.
 */
package com.ralrevio.virtualkeypad.tabs

import android.view.View
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.managers.SettingsManager

internal class DebugTapListener(private val tab: SettingsTab) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (SettingsManager.debug) return
        tab.debugTaps++
        if (tab.debugTaps < 10) return
        // Reset first, so declining needs ten more taps.
        tab.debugTaps = 0
        tab.uiTryTo {
            if (!DialogHelper.confirm(tab.context, R.string.enable_developer_mode)) return@uiTryTo
            SettingsManager.debug = true
            tab.renderDebug()
        }
    }
}
