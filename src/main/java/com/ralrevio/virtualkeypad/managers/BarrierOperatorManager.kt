/*
 * Caches barrier operators loaded through BarrierOperatorAPI, keyed by their number, and handles
 * single refreshes, status updates and polling for movement. The shared promise loads the whole
 * list and replaces the map. Refresh and update mark one operator PENDING and parse the reply back
 * into that same object. Movement watches reuse a running poll, per operator or for the whole
 * list, until it settles. Any Z-Wave device change clears the promise, the watches and the map.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.BarrierOperatorAPI
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.helpers.Promissory
import com.ralrevio.virtualkeypad.helpers.ZWavePoller
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.models.BarrierOperator
import kotlinx.coroutines.coroutineScope
import org.jdeferred.Promise

/**
 * Manager for communicating with the barrier operators api.
 */
object BarrierOperatorManager {

    /**
     * Rebuilt as a new map each time the list loads, so operators numbered 1 and 3 give keys 1 and
     * 3.
     */
    var barrierOperators: MutableMap<Int, BarrierOperator> = mutableMapOf()

    /**
     * Holds running per-operator polls, so a second watch on the same number gets the same
     * promise.
     */
    var watchPromises: MutableMap<Int, Promise<BarrierOperator, Exception, BarrierOperator>> = mutableMapOf()
    var watchPromise: Promise<Collection<BarrierOperator>, Exception, Collection<BarrierOperator>>? = null

    init {
        // Clears all three together so no stale operator or poll outlives a device change.
        ZWaveDeviceManager.onChange {
            promise.clear()
            watchPromises.clear()
            barrierOperators.clear()
        }
    }

    fun available() = ControlSystemsManager.currentSystem?.servicesManager?.lockControlEnabled == true

    /**
     * Any failure in the fetch or parse is rethrown as the exception that APIParser.errorFor
     * builds.
     */
    val promise = Promissory {
        try {
            val response = BarrierOperatorAPI.get().await()
            APIParser.responseArrayParser.parse(response, BarrierOperator::class.java).also {
                barrierOperators = it.associateBy({ it.number }, { it }).toMutableMap()
            }
        } catch (e: Exception) {
            throw APIParser.errorFor(e)
        }
    }

    suspend fun get(resolve: Boolean = false) = promise.get(resolve)

    suspend fun refresh(barrierOperator: BarrierOperator): BarrierOperator {
        // Set before the request, so the status reads PENDING while the call is in flight.
        barrierOperator.cacheStatus = "PENDING"
        return try {
            val response = BarrierOperatorAPI.get(barrierOperator.number).await()
            APIParser.responseUnitArrayParser.parse(response, barrierOperator)
        } catch (e: Exception) {
            throw APIParser.errorFor(e)
        }
    }

    suspend fun uiUpdate(barrierOperator: BarrierOperator) = run {
        // Logs an analytics event, then sends the status already set on the object.
        Logger.log(Logger.Level.ANALYTICS, "Doors", "Open Close Garage Door Zwave")
        update(barrierOperator)
    }

    private suspend fun update(barrierOperator: BarrierOperator): BarrierOperator {
        barrierOperator.cacheStatus = "PENDING"
        return try {
            val response = BarrierOperatorAPI.update(barrierOperator.number, barrierOperator.status).await()
            APIParser.responseUnitArrayParser.parse(response, barrierOperator)
        } catch (e: Exception) {
            throw APIParser.errorFor(e)
        }
    }

    suspend fun watchMovement(barrierOperator: BarrierOperator): Promise<BarrierOperator, Exception, BarrierOperator> = coroutineScope {
        watchPromises[barrierOperator.number]?.also {
            return@coroutineScope it
        }
        // The promise is stored before it is returned, and its entry is removed when it settles,
        // whether it resolves or rejects.
        return@coroutineScope ZWavePoller.poll(this, BarrierOperatorManager::refresh, 10000, 12, barrierOperator).also {
            watchPromises[barrierOperator.number] = it
            it.always { promise, resolve, reject ->
                watchPromises.remove(barrierOperator.number)
            }
        }
    }

    suspend fun watchMovement(): Promise<Collection<BarrierOperator>, Exception, Collection<BarrierOperator>> = coroutineScope {
        watchPromise?.also {
            return@coroutineScope it
        }
        // Each poll calls get(true). The field is cleared on settle so the next call starts a new
        // poll.
        watchPromise = ZWavePoller.pollCollection(this, { get(true) }, 10000, 12)
        watchPromise?.always { promise, resolve, reject ->
            watchPromise = null
        }
        watchPromise!!
    }

    /**
     * Scans the values rather than looking up the key, and returns null when nothing is loaded or
     * no number matches.
     */
    fun getByNumber(barrierNumber: Int): BarrierOperator? = barrierOperators.values.find {
        it.number == barrierNumber
    }
}
