package com.ralrevio.virtualkeypad.helpers

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

open class Promissory<T> (internal val generator: suspend () -> T) : IPromissory<T> {
    var value: T? = null
    val mutex = Mutex()

    fun set(v: T?) {
        this.value = v
    }

    override fun clear() {
        value = null
    }

    override suspend fun get(): T {
        return get(false)
    }

    // Runs the generator under the lock when nothing is cached or a refresh is requested.
    override suspend fun get(refresh: Boolean): T {
        // The lock makes concurrent callers wait for a single generator run instead of each
        // starting their own.
        mutex.withLock {
            if (this.value == null || refresh) {
                this.value = generator()
            }

            // A null from the generator counts as not cached and makes this throw.
            return this.value!!
        }
    }
}
