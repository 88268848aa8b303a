package com.nortafen.sdk.residential.persistence

import android.util.LruCache

/**
 * Puts an entry into the cache via `.put()`.
 */
internal fun <K,V> LruCache<K, V>.setCacheEntry(key: K, value: V) {
    // Replaces any existing entry for the key and may evict the least recently used entry when the
    // cache is full.
    this.put(key, value)
}
