/*
 * Routes snooze-switch clicks to the tab's toggle, run through uiTryTo.
 */
package com.ralrevio.virtualkeypad.tabs

import android.view.View
import android.widget.Switch

internal class SnoozeSwitchListener(
    private val tab: SettingsTab,
    private val snoozeNotificationSwitch: Switch
) : View.OnClickListener {
    override fun onClick(v: View?) {
        tab.uiTryTo {
            // The switch has already flipped, so pass that state and show whatever the toggle
            // returns.
            snoozeNotificationSwitch.isChecked =
                tab.toggleSnoozeNotifications(tab.context, snoozeNotificationSwitch.isChecked)
        }
    }
}
