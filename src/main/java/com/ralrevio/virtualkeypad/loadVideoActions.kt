/*
 * Fetches video actions for the logged-in user's accessible id, or for null when no user is logged
 * in.
 */
package com.ralrevio.virtualkeypad

import com.ralrevio.virtualkeypad.managers.LoginManager
import com.ralrevio.virtualkeypad.managers.VideoActionManager

suspend fun loadVideoActions() {
    VideoActionManager.get(LoginManager.currentUser?.accessibleId)
}
