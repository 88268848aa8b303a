/*
 * Suspends until the favorites manager's get call finishes, discarding its result.
 */
package com.ralrevio.virtualkeypad

import com.ralrevio.virtualkeypad.managers.FavoriteManager

suspend fun loadFavorites() {
    FavoriteManager.get()
}
