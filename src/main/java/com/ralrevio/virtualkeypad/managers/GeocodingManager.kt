/*
 * Resolves a place name near a coordinate to a LatLng through GeocodingAPI, and builds a static
 * map image URL that is centered on an address and marks it.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.api.GeocodingAPI
import com.google.android.gms.maps.model.LatLng

import okhttp3.HttpUrl

object GeocodingManager {

    suspend fun lookup(name: String, lat: Double, lon: Double): LatLng {
        // Throws if the response has no object, no locations key or an empty array; only the first
        // location's feature geometry is used.
        val obj = GeocodingAPI.lookup(name, lat, lon).await().`object`!!
        val arr = obj.getJSONArray("locations")
        val loc = arr.getJSONObject(0).getJSONObject("feature").getJSONObject("geometry")
        // The geometry's y becomes latitude and x becomes longitude.
        return LatLng(loc.getDouble("y"), loc.getDouble("x"))
    }

    /**
     * Callers may leave out the trailing size and zoom; for example, mapUrl(a) gives size=400x400
     * and zoom=15.
     */
    @JvmOverloads
    fun mapUrl(address: String, width: Int = 400, height: Int = 400, zoom : Int = 15): String = HttpUrl.parse("https://maps.googleapis.com/maps/api/staticmap")!!
            .newBuilder()
            .setQueryParameter("center", address)
            .setQueryParameter("markers", address)
            .setQueryParameter("size", "${width}x${height}")
            .setQueryParameter("zoom", zoom.toString())
            .setQueryParameter("key", VirtualKeypadApplication.instance.getString(R.string.google_maps_key))
            .build().url().toString()
}
