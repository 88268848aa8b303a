/*
 * Calling an instance from a coroutine delegates straight to ScheduleManager.refreshFavorites().
 */
package com.ralrevio.virtualkeypad.managers

internal class FavoritesRefresh {
    suspend operator fun invoke() = ScheduleManager.refreshFavorites()
}
