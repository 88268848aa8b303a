/*
 * Caches the light list and runs shared polling watches over LightAPI calls. get() fills the cache
 * that getByNumber reads, and refresh re-reads one light for the per-light watch. A repeat
 * watchMovement call returns the pending promise instead of starting another poll. Switching
 * control systems empties the cache and forgets all watches.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.LightAPI
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.helpers.ZWavePoller
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.models.Light
import org.jdeferred.Promise
import kotlinx.coroutines.coroutineScope

object LightManager {
	var lights: List<Light> = listOf()
	var watchPromises: MutableMap<Int, Promise<Light, Exception, Light>> = mutableMapOf()
	var watchPromise: Promise<Collection<Light>, Exception, Collection<Light>>? = null

	init {
		// Runs on each control-system change, so lights and watches from the previous system are
		// not reused.
		ControlSystemsManager.onChange { _, _ ->
			watchPromise = null
			watchPromises.clear()
			lights = listOf()
		}
	}

	fun available(): Boolean {
		return ControlSystemsManager.currentSystem?.servicesManager?.lightControlEnabled == true
	}

	suspend fun get(): List<Light> {
		return try {
			val results = LightAPI.get().await()

			APIParser.responseArrayParser.parse(results, Light::class.java).also {
				lights = it
			}
		} catch (ex: Exception) {
			// Any failure, including one from the API call, is rethrown as the error APIParser
			// maps it to.
			throw APIParser.errorFor(ex)
		}
	}

	suspend fun refresh(l: Light): Light {
		return try {
			val results = LightAPI.get(l.number).await()

			APIParser.responseUnitArrayParser.parse(results, l)
		} catch (ex: Exception) {
			throw APIParser.errorFor(ex)
		}
	}

	suspend fun uiUpdate(l: Light) {
		Logger.log(Logger.Level.ANALYTICS, "Lights", "Adjusted Light Zwave")
		update(l)
	}

	internal suspend fun update(l: Light) {
		LightAPI.update(l.number, l.level).await()
		// Drops the stored watch so the next watchMovement for this light starts a new poll
		// instead of reusing it.
		watchPromises[l.number]?.also { watchPromises.remove(l.number) }
	}

	fun getByNumber(number: Int): Light? {
		return lights.firstOrNull { it.number == number }
	}

	suspend fun watchMovement(l: Light): Promise<Light, Exception, Light> = coroutineScope {
		if (watchPromises.containsKey(l.number)) return@coroutineScope watchPromises[l.number]!!

		val promise = ZWavePoller.poll(this, { light: Light -> refresh(light) }, 500, 120, l)
		watchPromises[l.number] = promise

		// The identity check stops an older promise that settles late from removing a newer watch
		// stored under the same number.
		promise.always { _, _, _ ->
			if (watchPromises[l.number] === promise) watchPromises.remove(l.number)
		}

		promise
	}

	suspend fun watchMovement(): Promise<Collection<Light>, Exception, Collection<Light>> = coroutineScope {
		if (watchPromise != null) return@coroutineScope watchPromise!!

		watchPromise = ZWavePoller.pollCollection(this, { get() }, 500, 120)

		// Clearing on settle lets the next call start a fresh poll.
		watchPromise?.always { _, _, _ ->
			watchPromise = null
		}

		watchPromise!!
	}
}
