/*
 * Holds one geofence record: extract fills the fields from a JSON object and jsonify writes them
 * back under the same keys, with booleans passed through parseBool and formatBool. The two
 * getDistance overloads measure the great-circle distance from the stored origin to a point with
 * the haversine formula, so the result can be compared with radius.
 */
package com.ralrevio.virtualkeypad.models

import android.location.Location

import org.json.JSONArray
import org.json.JSONObject

class Geofence : Model() {
    var active: Boolean = false
    var armingReminder: Boolean = false
    var entryFavoriteId: Int? = null
    var exitFavoriteId: Int? = null
    var id: Int = 0
    var mobileDeviceIds: IntArray = IntArray(0)
    var name: String = ""
    var notifyDeviceMovement: Boolean = false
    var notifyStrategyTrigger: Boolean = false
    var originLatitude: Double = 0.0
    var originLongitude: Double = 0.0
    var ownerId: Int = 0
    var panelId: Int = 0
    var radius: Double = 0.0

    public override fun extract(o: JSONObject) {
        super.extract(o)

        active = parseBool(o["active"])
        armingReminder = parseBool(o["arming_reminder"])
        entryFavoriteId = parseInt(o["entry_favorite_id"])
        exitFavoriteId = parseInt(o["exit_favorite_id"])
        // getInt, getString, getDouble and getJSONArray throw JSONException when the key is
        // missing, so these fields are required in the input.
        id = o.getInt("id")

        val mobileDeviceIdsJson = o.getJSONArray("mobile_device_ids")
        // Copies the JSON array element by element; an empty array gives an empty IntArray.
        mobileDeviceIds = IntArray(mobileDeviceIdsJson.length()) { i -> mobileDeviceIdsJson.getInt(i) }

        name = o.getString("name")
        notifyDeviceMovement = parseBool(o["notify_device_movement"])
        notifyStrategyTrigger = parseBool(o["notify_strategy_trigger"])
        originLatitude = o.getDouble("origin_latitude")
        originLongitude = o.getDouble("origin_longitude")
        ownerId = o.getInt("owner_id")
        panelId = o.getInt("panel_id")
        radius = o.getDouble("radius")
    }

    public override fun jsonify(): JSONObject {
        val o = super.jsonify()
        o.put("active", formatBool(active))
        o.put("arming_reminder", formatBool(armingReminder))
        // A null id is written as JSONObject.NULL so the key stays present; putting a plain null
        // would remove it.
        o.put("entry_favorite_id", entryFavoriteId ?: JSONObject.NULL)
        o.put("exit_favorite_id", exitFavoriteId ?: JSONObject.NULL)
        o.put("id", id)
        o.put("mobile_device_ids", JSONArray().also { a -> mobileDeviceIds.forEach { d -> a.put(d) } })
        o.put("name", name)
        o.put("notify_device_movement", formatBool(notifyDeviceMovement))
        o.put("notify_strategy_trigger", formatBool(notifyStrategyTrigger))
        o.put("origin_latitude", originLatitude)
        o.put("origin_longitude", originLongitude)
        o.put("owner_id", ownerId)
        o.put("panel_id", panelId)
        o.put("radius", radius)
        return o
    }

    fun getDistance(l: Location): Double {
        return getDistance(l.latitude, l.longitude)
    }

    fun getDistance(latitude: Double, longitude: Double): Double {
        // Mean Earth radius in metres, so the returned distance is in metres.
        val R = 6371e3
        val f1 = Math.toRadians(originLatitude)
        val f2 = Math.toRadians(latitude)
        // The order of subtraction does not matter here because the deltas are only used through
        // squared sines.
        val df = Math.toRadians(originLatitude - latitude)
        val dl = Math.toRadians(originLongitude - longitude)

        val a = Math.sin(df / 2) * Math.sin(df / 2) + Math.cos(f1) * Math.cos(f2) * Math.sin(dl / 2) * Math.sin(dl / 2)
        // c is the central angle in radians; for two points exactly 1 degree of latitude apart it
        // is about 0.01745, giving about 111,195 m.
        val c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))

        return R * c
    }
}
