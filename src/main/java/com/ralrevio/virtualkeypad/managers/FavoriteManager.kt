/*
 * Caches the current control system's favorites and wraps the remote favorite calls. get() loads
 * the list once through a Promissory and reuses it until the cache is cleared, while refresh()
 * waits on a server job and stores its result. Both paths pass the parsed list through
 * setFavorites, which rebuilds the id-keyed map and pushes it to the widgets. Create, update and
 * delete clear the promise so the next get() fetches again. Update and delete also patch the map
 * and widgets directly. Changing the system clears both caches.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.FavoriteAPI
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.helpers.Promissory
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.models.Action
import com.ralrevio.virtualkeypad.models.Favorite
import java.util.concurrent.ConcurrentSkipListMap
import org.json.JSONObject

object FavoriteManager {
    val FAVORITE_LIMIT = 20

    /**
     * Starts as a sorted concurrent map, but setFavorites replaces it with a LinkedHashMap kept in
     * response order.
     */
    var favorites: MutableMap<Int, Favorite> = ConcurrentSkipListMap<Int, Favorite>()

    private val getPromise = Promissory<List<Favorite>> {
        val list = try {
            APIParser.responseArrayParser.parse(
                FavoriteAPI.get().await(),
                Favorite::class.java
            )
        } catch (ex: Exception) {
            // Any request or parse failure is rethrown as whatever APIParser.errorFor builds from
            // it.
            throw APIParser.errorFor(ex)
        }
        setFavorites(list)
        list
    }

    fun available(): Boolean {
        // True when the current system enables at least one of light, lock or thermostat control.
        // With no system or no services manager, each check falls back to false.
        return (ControlSystemsManager.currentSystem?.servicesManager?.let { it.lightControlEnabled } ?: false ||
                ControlSystemsManager.currentSystem?.servicesManager?.let { it.lockControlEnabled } ?: false ||
                ControlSystemsManager.currentSystem?.servicesManager?.let { it.thermostatControlEnabled } ?: false)
    }

    init {
        // Cached favorites belong to the previously selected system
        ControlSystemsManager.onChange { _, _ ->
            favorites.clear()
            getPromise.clear()
        }
    }

    suspend fun get(): List<Favorite> {
        return getPromise.get()
    }

    suspend fun refresh(): List<Favorite> {
        val favoritesJson = JobStatusManager.waitOnJob(FavoriteAPI.refresh())
        val favorites = try {
            APIParser.responseArrayParser.parse(favoritesJson, Favorite::class.java)
        } catch (ex: Exception) {
            throw APIParser.errorFor(ex)
        }
        setFavorites(favorites)
        // Seeds the promise with the refreshed list, so a later get() returns it without another
        // request.
        getPromise.set(favorites)
        return favorites
    }

    suspend fun uiActivate(favorite: Favorite) {
        Logger.log(Logger.Level.ANALYTICS, "Favorites", "Activated Favorite")
        FavoriteManager.activate(favorite)
    }

    private suspend fun activate(favorite: Favorite) {
        // Requires a selected system: the !! throws if currentSystem is null.
        activate(ControlSystemsManager.currentSystem!!.panel.legacyId, favorite.id)
    }

    /**
     * The usercode default is read from ControlSystemsManager each time the method is called.
     */
    suspend fun backgroundActivate(legacyId: String, id: Int, usercode: String? = ControlSystemsManager.currentUsercode) {
        activate(legacyId, id, usercode)
    }

    private suspend fun activate(legacyId: String, id: Int, usercode: String? = ControlSystemsManager.currentUsercode) {
        JobStatusManager.waitOnJob(FavoriteAPI.activate(legacyId, id, usercode))
    }

    suspend fun create(favorite: Favorite): Favorite {
        val json = JSONObject().apply {
            put("favorite", favorite.jsonify())
        }
        APIParser.parse { FavoriteAPI.create(json) }
        // The map is left untouched here. Clearing the promise makes the next get() fetch the list
        // again, including the new favorite.
        getPromise.clear()
        return favorite
    }

    suspend fun update(favorite: Favorite): Favorite {
        val json = JSONObject().apply {
            put("favorite", favorite.jsonify())
        }
        APIParser.parse { FavoriteAPI.update(favorite.id, json) }
        favorites[favorite.id] = favorite
        // Like delete, this requires a selected system because of the !!.
        WidgetManager.updateOptionsWidgetFavorite(ControlSystemsManager.currentSystem!!.id, favorite.number, favorite.name);
        getPromise.clear()
        return favorite
    }

    suspend fun delete(favorite: Favorite): Favorite {
        APIParser.parse { FavoriteAPI.delete(favorite.id) }
        favorites.remove(favorite.id)
        WidgetManager.removeOptionsWidgetFavorite(ControlSystemsManager.currentSystem!!.id, favorite.number);
        getPromise.clear()
        return favorite
    }

    suspend fun deleteAction(favorite: Favorite, action: Action): Favorite {
        // Unlike the other edits, this neither parses the response nor clears the cached list.
        FavoriteAPI.deleteAction(favorite.id, action.id!!).await()
        return favorite
    }

    private fun setFavorites(faves: Collection<Favorite>) {
        // Keyed by id, so if two favorites share an id, the later one in the list wins.
        favorites = faves.associateByTo(java.util.LinkedHashMap()) { it.id }
        WidgetManager.updateOptionsWidgetFavorites(ControlSystemsManager.currentSystem!!.id, faves.associateBy { it.id })
    }

    fun findByNumber(number: Int): Favorite? {
        // Scans the map's values in order and returns the first favorite with that number, or null
        // if none matches.
        return favorites.values.firstOrNull { it.number == number }
    }
}
