/*
 * Reads the systems held under the user's accessible id and records them in the map for that user.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.models.AppUser
import com.ralrevio.virtualkeypad.models.ControlSystem

internal suspend fun loadUserSystems(user: AppUser, proms: List<*>, userSystems: MutableMap<AppUser, List<ControlSystem>>) {
    val systems = ControlSystemsManager.promises.get(user.accessibleId)
    userSystems[user] = systems
}
