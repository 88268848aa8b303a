/*
 * Fetches and caches dealer info per customer id and decoded dealer logo bitmaps per URL, using
 * DealerInfoAPI. Info loads go through a Polyssory whose loader finds the matching logged-in
 * user's auth token, parses the response and copies the result into infoMap, which getInfo reads
 * without suspending. Logo lookups take their URL from getInfo, so they depend on info for the
 * current user having been loaded first. Logout clears the three Polyssory instances but leaves
 * infoMap as it is.
 */
package com.ralrevio.virtualkeypad.managers

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.ralrevio.virtualkeypad.awaitAll
import com.ralrevio.virtualkeypad.api.DealerInfoAPI
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.helpers.Polyssory
import com.ralrevio.virtualkeypad.models.DealerInfo

object DealerInfoManager {
    /**
     * Filled only as a side effect of the promises loader.
     */
    var infoMap = mutableMapOf<Int, DealerInfo>()
    val promises = Polyssory<Int, DealerInfo> { customerId ->
        val user = LoginManager.users.firstOrNull { it.accessibleId == customerId }
        val promise = DealerInfoAPI.get(customerId, user?.authToken)
        val parser = APIParser.namedSingletonParser
        // Failures while awaiting or parsing are turned into the API's own error type
        val info = try {
            parser.parse(promise.await(), DealerInfo())
        } catch (e: Exception) {
            throw APIParser.errorFor(e)
        }
        info.also { infoMap[customerId] = it }
    }
    private val logoPromise = Polyssory<String, Bitmap> { url ->
        DealerInfoAPI.getLogo(url).await().let { BitmapFactory.decodeByteArray(it.data, 0, it.data.size) }
    }
    private val darkLogoPromise = Polyssory<String, Bitmap> { url ->
        DealerInfoAPI.getLogo(url).await().let { BitmapFactory.decodeByteArray(it.data, 0, it.data.size) }
    }

    init {
        LoginManager.onLogout {
            promises.clear()
            logoPromise.clear()
            darkLogoPromise.clear()
        }
    }

    fun getInfo(): DealerInfo {
        val customerId = LoginManager.currentUser?.accessibleId
        // Falls back to a fresh DealerInfo when there is no current user or nothing is loaded for
        // them yet, so callers never get null.
        return if (customerId == null || !infoMap.containsKey(customerId)) DealerInfo() else infoMap[customerId]!!
    }

    suspend fun get() = get(UserManager.get().accessibleId)
    suspend fun get(customerId: Int) = promises.get(customerId)
    suspend fun getAll() {
        // Each user's fetch is wrapped in a Unit-returning lambda so they run through a single
        // awaitAll; results arrive in infoMap through the loader.
        awaitAll(*LoginManager.users.map {
            suspend {
                get(it.accessibleId)
                Unit
            }
        }.toTypedArray())
    }

    suspend fun getLogo() = logoPromise.get(getInfo().logo)
    suspend fun getDarkLogo() = darkLogoPromise.get(getInfo().darkLogo)

    // Loads the logo directly and stores it in the matching light or dark cache
    suspend fun getLogo(url: String?, isDark: Boolean): Bitmap? {
        // A null URL returns null without any request.
        url ?: return null
        val logo = DealerInfoAPI.getLogo(url).await().let { BitmapFactory.decodeByteArray(it.data, 0, it.data.size) }
        if (isDark) {
            darkLogoPromise.set(url, logo)
        } else {
            logoPromise.set(url, logo)
        }
        return logo
    }
}
