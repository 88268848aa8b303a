/*
 * Caches one Promissory per key and runs the generator only when a key has no entry. Failed
 * entries are dropped unless keepFailure is set.
 */
package com.ralrevio.virtualkeypad.helpers

/**
 * Keyed collection of lazily generated promissories
 */
class Polyssory<Key, T>(
    var generator: suspend (Key) -> T
) {
    var valueMap: MutableMap<Key, Promissory<T>?> = HashMap()
    /**
     * When false, a failed generation nulls the entry so that the next get retries the generator.
     */
    var keepFailure: Boolean = false

    constructor(generator: suspend (Key) -> T, keepFailure: Boolean) : this(generator) {
        this.keepFailure = keepFailure
    }

    suspend fun get(k: Key): T {
        val promissory = valueMap[k]
        return if (promissory == null) {
            try {
                val promise = Promissory { generator(k) }
                // The promise is stored before it is awaited, so a get for the same key during the
                // wait reuses this promise.
                valueMap[k] = promise
                promise.get()
            } catch (e: Exception) {
                if (!keepFailure) {
                    // The key stays present with a null value, so contains still returns true
                    // while get regenerates the value.
                    valueMap[k] = null
                }

                // Bubble the exception up
                throw e
            }
        } else {
            promissory.get()!!
        }
    }

    suspend fun get(k: Key, refresh: Boolean): T {
        if (refresh) {
            // Removing the entry forces get to run the generator again.
            valueMap.remove(k)
        }

        return get(k)
    }

    fun set(k: Key, value: T) {
        valueMap[k] = Promissory { value }
    }

    fun clear() {
        valueMap.clear()
    }

    operator fun contains(k: Key): Boolean {
        return valueMap.containsKey(k)
    }
}
