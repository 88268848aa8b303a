/*
 * Fetches pages from a suspend fetcher, numbered from 1, and keeps the items in arrival order. It
 * drops any item whose key from keyer is already held. map indexes list by key, so replace can
 * swap items in place. load stops fetching once a page comes back empty, and clear resets
 * everything so the next load starts again at page 1.
 */
package com.ralrevio.virtualkeypad.helpers

open class Pager<T>(internal var fetcher: suspend (Int) -> List<T>, internal var keyer: (input: T) -> Any) {
    var page = 0
    var empty = false
    var list: MutableList<T> = ArrayList()
    var map: MutableMap<Any, T> = HashMap()

    fun clear() {
        list.clear()
        map.clear()
        page = 0
        empty = false
    }

    protected open fun addData(newData: List<T>): Int {
        var count = 0
        for (item in newData) {
            val key = keyer(item)
            if (!map.containsKey(key)) {
                map[key] = item
                list.add(item)
                count++
            }
        }

        return count
    }

    suspend fun load(): MutableList<T> {
        if (empty) return list

        page++
        val newData = fetcher(page)

        if (newData.isEmpty()) {
            empty = true
        }

        addData(newData)

        return list
    }

    fun replace(value: T) {
        val key = keyer(value)

        map[key] = value

        val size = list.size
        (0 .. size-1).forEach {
            if (keyer(list[it]) == key) {
                list.removeAt(it)
                list.add(it, value)
            }
        }
    }

    suspend fun loadAll(): MutableList<T> {
        while (!empty) load()
        return list
    }
}
