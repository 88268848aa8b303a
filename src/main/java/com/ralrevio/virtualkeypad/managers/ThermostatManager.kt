/*
 * Keeps the app's thermostat state by fetching the list or a single unit through ThermostatAPI,
 * parsing responses with APIParser and caching the list for number lookups. New settings go
 * through uiUpdate, which logs an analytics event and then calls update. Movement watches poll
 * through ZWavePoller with get as the fetch function. One promise per thermostat number, plus one
 * for the whole list, is cached so repeat callers share it until it settles. update discards a
 * thermostat's cached watch, so a later watchMovement starts a new poll.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.ThermostatAPI
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.helpers.ZWavePoller
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.models.Thermostat
import kotlinx.coroutines.coroutineScope
import org.jdeferred.Promise

object ThermostatManager {

    /**
     * Replaced by each successful get(). It is empty until then, so getByNumber finds nothing
     * before the first fetch.
     */
    var thermostats: List<Thermostat> =
        ArrayList<Thermostat>()
    var watchPromise: Promise<Collection<Thermostat>, Exception, Collection<Thermostat>>? =
        null
    /**
     * Keyed by thermostat number. An entry stays until its promise settles or update removes it.
     */
    var watchPromises: MutableMap<Int, Promise<Thermostat, Exception, Thermostat>> =
        HashMap()

    fun available(): Boolean {
        // A null current system or services manager counts as disabled.
        return ControlSystemsManager.currentSystem?.servicesManager?.thermostatControlEnabled ?: false
    }

    suspend fun get(): List<Thermostat> {
        val parser =
            APIParser.responseArrayParser
        try {
            val getRequest =
                ThermostatAPI.get()
           thermostats = parser.parse(
                getRequest.await(),
                Thermostat::class.java
            )
            return thermostats
        } catch (error: Exception) {
            // Any failure, parse errors included, is rethrown as the error APIParser maps it to,
            // and the cached list keeps its old contents.
            throw APIParser.errorFor(error)
        }
    }

    suspend fun get(thermostat: Thermostat): Thermostat {
        val parser =
            APIParser.responseUnitArrayParser
        try {
            val getRequest =
                ThermostatAPI.get(thermostat.number)
            return parser.parse(
                getRequest.await(),
                thermostat
            )
        } catch (error: Exception) {
            throw APIParser.errorFor(error)
        }
    }

    /**
     * Unlike watchMovement, each call starts a new poll and caches nothing.
     */
    suspend fun refresh(thermostat: Thermostat): Promise<Thermostat, Exception, Thermostat> {
        return coroutineScope {
            ZWavePoller.poll(
                this,
                { get(it) },
                500,
                120,
                thermostat
            )
        }
    }

    suspend fun uiUpdate(thermostat: Thermostat) {
        Logger.log(Logger.Level.ANALYTICS, "Thermostats", "Adjusted Thermostat")
        update(thermostat)
    }

    private suspend fun update(thermostat: Thermostat) {
        // Drop any cached movement watch for this thermostat before sending the new settings
        if (watchPromises[thermostat.number] != null) {
            watchPromises.remove(thermostat.number)
        }
        val request =
            ThermostatAPI.update(
                thermostat.number,
                thermostat.fanMode,
                thermostat.mode,
                thermostat.setpointCooling,
                thermostat.setpointHeating
            )
        request.await()
    }

    fun getByNumber(number: Int): Thermostat? {
        thermostats.forEach { thermostat ->
            if (thermostat.number == number) {
                return thermostat
            }
        }
        return null
    }

    suspend fun watchMovement(thermostat: Thermostat): Promise<Thermostat, Exception, Thermostat>? {
        return coroutineScope {
            if (watchPromises.containsKey(thermostat.number)) {
                watchPromises[thermostat.number]
            } else {
                watchPromises[thermostat.number] =
                    ZWavePoller.poll(
                        this,
                        { get(it) },
                        500,
                        120,
                        thermostat
                    )
                val promise = watchPromises[thermostat.number]
                // The identity check matters if update removed this entry and a newer watch took
                // its place. Settling this older promise then leaves the newer entry in place.
                promise?.always { _, _, _ ->
                    if (watchPromises[thermostat.number] === promise) watchPromises.remove(thermostat.number)
                }
                watchPromises[thermostat.number]
            }
        }
    }

    suspend fun watchMovement(): Promise<Collection<Thermostat>, Exception, Collection<Thermostat>> {
        return coroutineScope {
            if (watchPromise != null) {
                watchPromise!!
            } else {
                watchPromise = ZWavePoller.pollCollection(
                    this,
                    { get() },
                    500,
                    120
                )
                // Clearing on settle lets the next call start a fresh poll instead of handing back
                // a finished promise.
                watchPromise?.always { _, _, _ -> watchPromise = null }
                watchPromise!!
            }
        }
    }
}
