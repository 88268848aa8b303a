package com.ralrevio.virtualkeypad.helpers

open class OPager<T>(internal var fetcher: suspend (Int) -> List<T>) {
    var skip = 0
    var empty = false
    var list: MutableList<T> = ArrayList()

    fun clear() {
        list.clear()
        skip = 0
        empty = false
    }

    suspend fun load(): MutableList<T> {
        if (empty) return list

        // skip advances by the number of items fetched and empty is set once a fetch returns
        // nothing. Items are appended, so loadAll fetches until the source is exhausted.
        val items = fetcher(skip)
        if (items.isEmpty()) empty = true
        list.addAll(items)
        skip += items.size

        return list
    }

    suspend fun loadAll(): MutableList<T> {
        while (!empty) load()
        return list
    }
}
