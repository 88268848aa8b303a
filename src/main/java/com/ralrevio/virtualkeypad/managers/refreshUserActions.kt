/*
 * Suspending entry point that triggers the user programmable actions manager's refresh.
 */
package com.ralrevio.virtualkeypad.managers

internal suspend fun refreshUserActions() {
    UserProgrammableActionsManager.refresh()
}
