/*
 * Caches the current control system's appliances and loads the list, or a single appliance,
 * through ApplianceAPI, parsing with APIParser and turning both network and parse failures into
 * APIParser.errorFor errors. Watches use ZWavePoller, passing 500 and 120, to keep refreshing one
 * appliance or the whole list. Running watches are stored so that repeated calls share one
 * promise. A control-system change clears the cache and all watches.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.ApplianceAPI
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.helpers.ZWavePoller
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.models.Appliance
import kotlinx.coroutines.coroutineScope
import org.jdeferred.Promise

object ApplianceManager {

    var appliances: List<Appliance> = listOf()
    /**
     * Keyed by appliance number. An entry is removed when its promise settles or when that
     * appliance is updated.
     */
    var watchPromises: MutableMap<Int, Promise<Appliance, Exception, Appliance>> = mutableMapOf()
    var watchPromise: Promise<Collection<Appliance>, Exception, Collection<Appliance>>? = null

    init {
        // Cached appliances and running watches belong to the previous system
        ControlSystemsManager.onChange { new, old ->
            watchPromise = null
            watchPromises.clear()
            appliances = listOf()
        }
    }

    fun available(): Boolean {
        // The inner return exits available() directly. The result is false when there is no
        // current system or services manager.
        return ControlSystemsManager.currentSystem?.servicesManager?.let {
            return it.lightControlEnabled
        } ?: false
    }

    suspend fun get(): List<Appliance> {
        val parser = APIParser.responseArrayParser
        val response = try {
            ApplianceAPI.get().await()
        } catch (e: Exception) {
            throw APIParser.errorFor(e)
        }
        return try {
            // The cache is replaced only after a successful parse, so a failure keeps the previous
            // list.
            val appliances: List<Appliance> = parser.parse(response, Appliance::class.java)
            this.appliances = appliances
            appliances
        } catch (e: Exception) {
            throw APIParser.errorFor(e)
        }
    }

    suspend fun refresh(appliance: Appliance): Appliance {
        val parser = APIParser.responseUnitArrayParser
        val response = try {
            ApplianceAPI.get(appliance.number).await()
        } catch (e: Exception) {
            throw APIParser.errorFor(e)
        }
        return try {
            parser.parse(response, appliance)
        } catch (e: Exception) {
            throw APIParser.errorFor(e)
        }
    }

    suspend fun uiUpdate(appliance: Appliance) {
        Logger.log(
            Logger.Level.ANALYTICS,
            "Lights",
            "Adjusted Appliance Zwave"
        )
        update(appliance)
    }

    private suspend fun update(appliance: Appliance) {
        ApplianceAPI.update(appliance.number, appliance.level).await()
        // Dropping the entry makes the next watchMovement(appliance) start a new poll instead of
        // reusing the one started before the update.
        if (watchPromises[appliance.number] != null) {
            watchPromises.remove(appliance.number)
        }
    }

    /**
     * Returns the first cached match, or null while the cache is empty, such as before get() or
     * after a system change.
     */
    fun getByNumber(number: Int): Appliance? {
        for (appliance in appliances) {
            if (appliance.number == number) {
                return appliance
            }
        }
        return null
    }

    suspend fun watchMovement(appliance: Appliance): Promise<Appliance, Exception, Appliance> {
        if (watchPromises.containsKey(appliance.number)) {
            return watchPromises[appliance.number]!!
        }
        // coroutineScope returns only after every coroutine started in this scope has finished.
        return coroutineScope {
            val promise: Promise<Appliance, Exception, Appliance> = ZWavePoller.poll(
                this,
                { appliance: Appliance ->
                    refresh(appliance)
                },
                500,
                120,
                appliance
            )
            watchPromises[appliance.number] = promise
            // The identity check stops a promise that settles late from removing a newer watch
            // registered under the same number.
            promise.always { status, resolved, rejected ->
                if (watchPromises[appliance.number] === promise) watchPromises.remove(appliance.number)
            }
            promise
        }
    }

    suspend fun watchMovement(): Promise<Collection<Appliance>, Exception, Collection<Appliance>> = coroutineScope {
        if (watchPromise != null) {
            // Returns the running collection watch rather than starting a second poll.
            return@coroutineScope watchPromise!!
        }

        watchPromise = ZWavePoller.pollCollection(
            this,
            { get() },
            500,
            120
        )
        // Clearing the field on settle lets the next call start a fresh poll.
        watchPromise?.always { status, resolved, rejected ->
            watchPromise = null
        }
        watchPromise!!
    }
}
