/*
 * Suspending entry point that triggers the system options manager's refresh.
 */
package com.ralrevio.virtualkeypad.managers

internal suspend fun refreshSystemOptions() {
    SystemOptionsManager.refresh()
}
