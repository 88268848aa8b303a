package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.WeatherAPI
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.helpers.IPromissory
import com.ralrevio.virtualkeypad.helpers.Promissory
import com.ralrevio.virtualkeypad.models.Weather

object WeatherManager : IPromissory<Weather> by Promissory({ WeatherManager.load() }) {
    init {
        // Cached weather belongs to the current control system, so drop it on change
        ControlSystemsManager.onChange { _, _ -> this.clear()}
    }

    suspend fun load(): Weather {
        val promise = WeatherAPI.get()
        return try {
            // Waits for the request, then parses into a new Weather instance; failures are mapped
            // through APIParser.errorFor.
            APIParser.responseSingletonParser.parse(promise.await(), Weather::class.java.newInstance())
        } catch (e: Exception) {
            throw APIParser.errorFor(e)
        }
    }
}
