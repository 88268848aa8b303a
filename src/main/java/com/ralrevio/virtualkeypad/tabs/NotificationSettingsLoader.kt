/*
 * Fetches notification settings only while a control system is connected; any exception thrown
 * along the way is swallowed.
 */
package com.ralrevio.virtualkeypad.tabs

import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.NotificationSettingManager

internal suspend fun loadNotificationSettings() {
    try {
        if (ControlSystemsManager.connected) {
            NotificationSettingManager.get()
        }
    } catch (_: Exception) { /* failures are ignored */ }
}
