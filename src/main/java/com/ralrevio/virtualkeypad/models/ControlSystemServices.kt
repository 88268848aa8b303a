/*
 * Turns a control system's JSON service settings into feature flags, a doorbell count and a door
 * access level. The JSON constructor goes straight to extract, which lets the base Model read its
 * part and then fills each field in order. Keys read through JSONObject.get or getString are
 * required and throw JSONException when absent. The two-argument parse helpers and the opt reads
 * handle the remaining keys.
 */
package com.ralrevio.virtualkeypad.models

import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

class ControlSystemServices : Model {
    enum class AccessLevel {
        ALL, DENIALS_ONLY
    }

    var armingAppEnabled = false
    var doorEditEnabled = false
    var favoriteEditEnabled = false
    var fullAppEnabled = false
    var geofencingEnabled = false
    var lightControlEnabled = false
    var lockControlEnabled = false
    var scheduleEditEnabled = false
    var thermostatControlEnabled = false
    var trafficCountEnabled = false
    var userCodeEditEnabled = false
    var zwaveNodeEditEnabled = false
    var videoEnabled = false
    var sensorActivityEnabled = false
    var realTimeEventsEnabled = false
    var doorbellVideo = false
    var ringDoorbellEnabled = false
    var storeUserCodes = false
    var hikVisionNvrEnabled = false
    var hikVisionDoorbellEnabled = false
    var openEyeEnabled = false
    var eagleEyeEnabled = false
    var outputOptionEditEnabled = false
    var doorbellTotal = 0
    var videoAnalytics: Boolean? = false
    var digitalWatchDogEnabled = false
    var hanwhaEnabled = false

    /**
     * Null until extract runs, and still null afterwards whenever door_access_level does not name
     * an AccessLevel.
     */
    var accessLevel: AccessLevel? = null

    constructor() : super()

    @Throws(JSONException::class)
    constructor(o: JSONObject) : super() {
        extract(o)
    }

    @Throws(JSONException::class)
    override fun extract(`object`: JSONObject) {
        super.extract(`object`)
        armingAppEnabled = parseBool(`object`.get("arming_app_enabled"))
        doorEditEnabled = parseBool(`object`.get("door_edit_enabled"))
        favoriteEditEnabled = parseBool(`object`.get("favorite_edit_enabled"))
        fullAppEnabled = parseBool(`object`.get("full_app_enabled"))
        geofencingEnabled = parseBool(`object`.get("geofencing_enabled"))
        lightControlEnabled = parseBool(`object`.get("light_control_enabled"))
        lockControlEnabled = parseBool(`object`.get("lock_control_enabled"))
        scheduleEditEnabled = parseBool(`object`.get("schedule_edit_enabled"))
        thermostatControlEnabled = parseBool(`object`.get("thermostat_control_enabled"))
        trafficCountEnabled = parseBool(`object`.get("traffic_count_enabled"))
        userCodeEditEnabled = parseBool(`object`.get("user_code_edit_enabled"))
        zwaveNodeEditEnabled = parseBool(`object`.get("zwave_node_edit_enabled"))
        // Any string other than exactly "none" counts as enabled, so "None" with a capital letter
        // also gives true.
        videoEnabled = `object`.getString("video_level") != "none"
        sensorActivityEnabled = parseBool(`object`.get("sensor_activity_enabled"))
        realTimeEventsEnabled = parseBool(`object`.get("real_time_events_enabled"))
        // optBoolean yields false when the key is missing or not a boolean, so this key is
        // optional.
        doorbellVideo = parseBool(`object`.optBoolean("doorbell_video", false))
        ringDoorbellEnabled = parseBool(`object`.get("ring_enabled"))
        storeUserCodes = parseBool(`object`.get("store_user_codes"))
        hikVisionNvrEnabled = parseBool(`object`.get("standard_hikvision_nvr_enabled"))
        hikVisionDoorbellEnabled = parseBool(`object`.get("hikvision_doorbell_enabled"))
        openEyeEnabled = parseBool(`object`.get("open_eye_enabled"))
        eagleEyeEnabled = parseBool(`object`.get("eagle_eye_enabled"))
        outputOptionEditEnabled = parseBool(`object`, "output_option_edit_enabled")
        // A null from parseInt falls back to 0 doorbells.
        doorbellTotal = parseInt(`object`, "doorbell_total") ?: 0
        videoAnalytics = parseBool(`object`, "video_analytics")
        digitalWatchDogEnabled = parseBool(`object`, "dw_spectrum_enabled")
        hanwhaEnabled = parseBool(`object`, "hanwha_enabled")
        // Any exception from valueOf, such as for an unknown or absent level, is swallowed and
        // leaves accLvl null.
        var accLvl: AccessLevel? = null
        try {
            // Upper-casing with Locale.ROOT keeps the conversion independent of the device locale,
            // so "denials_only" maps to DENIALS_ONLY on every device.
            accLvl = AccessLevel.valueOf(`object`.optString("door_access_level").toUpperCase(Locale.ROOT))
        } catch (ignored: Exception) {
        }

        accessLevel = accLvl
    }
}
