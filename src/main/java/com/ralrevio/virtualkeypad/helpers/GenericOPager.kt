package com.ralrevio.virtualkeypad.helpers

import org.json.JSONArray
import org.json.JSONObject

open class GenericOPager(internal var fetcher: suspend (Int) -> JSONObject?) {

    var skip = 0
    var list: JSONArray = JSONArray()

    // Set once a fetch has delivered the "value" array
    var empty = false

    fun clear() {
        list = JSONArray()
        skip = 0
        empty = false
    }

    suspend fun load(): JSONArray {
        if (empty) {
            return list
        }

        val json: JSONObject? = fetcher(skip)

        // A null response leaves empty false, so a later load fetches again.
        json?.getJSONArray("value")?.let {
            // Replaces the list rather than appending to it.
            list = it
            empty = true
        }

        return list
    }

    /**
     * Returns the count appended; getJSONObject throws if an entry isn't an object.
     */
    protected open fun addData(newData: JSONArray): Int {
        val i = newData.length()
        var j = 0

        var max = i

        while (j < max) {
            list.put(newData.getJSONObject(j++))
        }

        return j
    }

    suspend fun loadAll(): JSONArray {
        // Fetches once, unless a "value" array has already been delivered.
        if (!empty) {
            load()
        }

        return list
    }
}
