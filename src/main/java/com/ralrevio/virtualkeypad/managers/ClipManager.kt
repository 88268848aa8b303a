/*
 * Keeps a clip list for each numeric id, backed by one lazily created KeyOrderedPager per id that
 * fetches pages from ClipsAPI and parses them into Clip objects. get and refresh store the pager's
 * result in clips, which getClipIndex later reads. update and delete call the API first and then
 * change the matching pager.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.api.ClipsAPI
import com.ralrevio.virtualkeypad.api.ParseError
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.helpers.KeyOrderedPager
import com.ralrevio.virtualkeypad.helpers.Polyssory
import com.ralrevio.virtualkeypad.models.video_models.Clip
import org.json.JSONException
import org.json.JSONObject

object ClipManager {

    var promises: Polyssory<Int, List<Clip>>? = null

    var clips: MutableMap<Int, List<Clip>> = HashMap()

    var pagers: MutableMap<Int, KeyOrderedPager<Clip>> = HashMap()

    suspend fun get(id: Int): List<Clip> {
        val nc =  getPager(id).load()
        clips[id] = nc
        return nc
    }

    suspend fun refresh(id: Int): List<Clip> {
        val nc =  getPager(id).loadAllNew()
        clips[id] = nc
        return nc
    }

    suspend fun update(c: Clip): Clip {
        val data = JSONObject()
        try {
            data.put("clip", c.jsonify())
        } catch (e : JSONException){
            throw ParseError(R.string.failed_to_update_clip, e)
        }
        ClipsAPI.update(c.id, data).await()
        // The pager is looked up by cameraId, so the clips map keeps the old copy until get or
        // refresh runs again.
        getPager(c.cameraId).replace(c)
        return c
    }

    suspend fun delete(c: Clip) {
        APIParser.parse {
            ClipsAPI.delete(c.id)
        }
        // The whole pager is emptied after a delete; the clips map is left as it was.
        getPager(c.cameraId).clear()
    }

    fun getPager(id: Int) : KeyOrderedPager<Clip> = pagers.getOrPut(id) {
        // Takes a page loader that parses v2 array responses and maps any failure through
        // APIParser.errorFor, a key taken from the clip id, and an order that puts larger ids
        // first.
        KeyOrderedPager(
                { page ->
                    val deferred = ClipsAPI.get(id, page)
                    try {
                        APIParser.v2ArrayParser.parse(deferred.await(), Clip::class.java)
                    } catch (e: Exception) {
                        throw APIParser.errorFor(e)
                    }
                },
                { it.id },
                // descending by id
                Comparator { o1, o2 ->
                    if (o2.id - o1.id > 0) 1 else -1
                })
    }

    fun getClipIndex(channelId: Int, clip: Clip): Int {
        // get or refresh must already have run for channelId, or the !! throws; a clip whose id is
        // absent gives -1.
        val list = clips[channelId]!!
        for ((i, c) in list.withIndex()) {
            if (c.id == clip.id) {
                return i
            }
        }
        return -1
    }
}
