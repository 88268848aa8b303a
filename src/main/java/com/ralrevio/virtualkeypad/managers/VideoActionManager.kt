/*
 * Wraps the video action endpoints for one customer: each call sends a request through
 * VideoActionApi and passes the response or failure through APIParser. A null customer id
 * short-circuits every call, so no request is sent. get also caches its full result in
 * videoActions.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.VideoActionApi
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.helpers.Pager
import com.ralrevio.virtualkeypad.models.VideoAction

object VideoActionManager {

    /**
     * Replaced only by a successful get; create, update and destroy leave it unchanged.
     */
    var videoActions: List<VideoAction> = listOf()

    suspend fun create(customerId: Int?, action: VideoAction): VideoAction {
        customerId ?: return VideoAction()
        val parser = APIParser.namedSingletonParser
        return try {
            parser.parse(VideoActionApi.create(customerId, action.jsonify()).await(), action)
        } catch (e: Exception) {
            // Any failure, including one raised by await, is rethrown as whatever
            // APIParser.errorFor builds.
            throw APIParser.errorFor(e)
        }
    }

    suspend fun get(customerId: Int?): List<VideoAction> {
        customerId ?: return listOf()
        val pager = Pager(
            {
                val parser = APIParser.v2ArrayParser
                try {
                    parser.parse(VideoActionApi.get(customerId, it).await(), VideoAction::class.java)
                } catch (e: Exception) {
                    throw APIParser.errorFor(e)
                }
            },
            { it.id }
        )
        // The list reaches videoActions only after loadAll returns. If any page throws, the
        // earlier list is kept.
        return pager.loadAll().also { videoActions = it }
    }

    suspend fun update(customerId: Int?, action: VideoAction) {
        customerId?.let {
            APIParser.parse { VideoActionApi.update(it, action.id, action.jsonify()) }
        }
    }

    suspend fun destroy(customerId: Int?, actionId: Int) {
        customerId?.let {
            APIParser.parse { VideoActionApi.destroy(it, actionId) }
        }
    }
}
