/*
 * Builds a single-result geocoding lookup for a place name, biased toward a given coordinate, and
 * sends it as a GET through the shared API helper, returning the pending response.
 */
package com.ralrevio.virtualkeypad.api

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import kotlinx.coroutines.Deferred

class GeocodingAPI : API() {

    companion object {

        suspend fun lookup(name: String, lat: Double, lon: Double): Deferred<APIResponse> {
            val params = HashMap<String,String>()
            params["text"] = name
            // Longitude comes first here, so lat 40.5 and lon -74.0 give "-74.0,40.5".
            params["location"] = lon.toString() + "," + lat.toString()
            params["maxLocations"] = "1"
            params["f"] = "json"
            params["key"] = VirtualKeypadApplication.instance.getString(R.string.google_maps_key)

            return API.get("https://geocode.arcgis.com/arcgis/rest/services/World/GeocodeServer/find", params)
        }
    }
}
