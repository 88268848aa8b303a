/*
 * Keeps a cached list of locks fetched through LockAPI and serves it lazily through a Promissory,
 * which the Z-Wave device change hook clears. Refreshing or updating a single lock marks it
 * PENDING, then passes the lock to APIParser.parse along with the request. Movement watching polls
 * through ZWavePoller. It keeps at most one live poll per lock number and one for the whole
 * collection, and drops each when its promise settles.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.LockAPI
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.helpers.Promissory
import com.ralrevio.virtualkeypad.helpers.ZWavePoller
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.models.Lock
import kotlinx.coroutines.coroutineScope
import org.jdeferred.Promise

object LockManager {
    var locks: Collection<Lock> = ArrayList<Lock>()
    var watchPromises: MutableMap<Int, Promise<Lock, Exception, Lock>> = HashMap()
    var watchPromise: Promise<Collection<Lock>, Exception, Collection<Lock>>? = null
    /**
     * Loading the list also overwrites `locks`, so getByNumber searches the most recently fetched
     * set.
     */
    val promise: Promissory<List<Lock>> = Promissory {
        APIParser.parse<Lock>({ LockAPI.get() }, APIParser.responseArrayParser).also {
            locks = it
        }
    }

    init {
        // When Z-Wave devices change, the cached watches, the memoized load and the lock list are
        // all dropped, so the next get reloads from the API.
        ZWaveDeviceManager.onChange {
            watchPromises.clear()
            promise.clear()
            locks = ArrayList()
        }
    }

    suspend fun get(refresh: Boolean = false) = promise.get(refresh)

    suspend fun refresh(l: Lock): Lock {
        l.cacheStatus = "PENDING"

        return APIParser.parse({ LockAPI.get(l.number) }, APIParser.responseUnitArrayParser, l)
    }

    suspend fun uiUpdate(l: Lock): Lock {
        Logger.log(Logger.Level.ANALYTICS, "Doors", "Lock/Unlock Door Zwave")
        return update(l)
    }

    suspend fun update(l: Lock): Lock {
        l.cacheStatus = "PENDING"

        return APIParser.parse({ LockAPI.update(l.number, l.status) }, APIParser.responseUnitArrayParser, l)
    }

    suspend fun watchMovement(l: Lock): Promise<Lock, Exception, Lock> = coroutineScope {
        // Reuses the running poll for this lock number instead of starting a second one.
        if (watchPromises.containsKey(l.number)) {
            return@coroutineScope watchPromises[l.number]!!
        }

        val promise = ZWavePoller.poll(this,
                { refresh(it) },
                500,
                120,
                l)

        watchPromises[l.number] = promise

        // Removing the entry once the promise settles lets a later call start a fresh poll.
        promise.always { _, _, _ ->
            watchPromises.remove(l.number)
        }

        promise
    }

    suspend fun watchMovement(): Promise<Collection<Lock>, Exception, Collection<Lock>> = coroutineScope {
        // Returns the shared collection poll while one is still running.
        watchPromise?.let { return@coroutineScope it }

        watchPromise = ZWavePoller.pollCollection(this, {
            get(refresh = true)
        }, 500, 120)

        watchPromise?.always { _, _, _ ->
            watchPromise = null
        }

        watchPromise!!
    }

    fun available(): Boolean {
        // False when no system is selected or it has no services manager.
        return ControlSystemsManager.currentSystem?.servicesManager?.lockControlEnabled ?: false
    }

    fun getByNumber(number: Int): Lock? {
        // Searches only the cached list, so the result is null before get has loaded it or after a
        // device change clears it.
        return locks.firstOrNull { lock -> lock.number == number }
    }
}
