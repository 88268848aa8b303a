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

        // skip is never advanced and empty is set after the first call whatever it returns. The
        // list is replaced, so loadAll makes one fetch.
        list = fetcher(skip).toMutableList()
        empty = true

        return list
    }

    suspend fun loadAll(): MutableList<T> {
        while (!empty) load()
        return list
    }
}
