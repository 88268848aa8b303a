/*
 * Converts one site's notification settings for a mobile device between JSON and nullable Kotlin
 * properties, as a Model subclass. extract reads the flat snake_case keys into the matching
 * properties, and jsonify writes the non-null properties back under the same keys. Null serves as
 * the unset state in both directions: a key missing from the input leaves its property unchanged,
 * and a null property is left out of the output. The output nests the settings under
 * "site_push_registration" inside the object returned by the base Model.jsonify.
 */
package com.ralrevio.virtualkeypad.models.siteModels

import com.ralrevio.virtualkeypad.models.Model

import org.json.JSONObject

class SiteNotificationSetting : Model() {

    /**
     * The three identifiers stay null until extract sees their keys, and jsonify omits whichever
     * ones are still null.
     */
    var id: Int? = null
    var siteId: Int? = null
    var mobileDeviceId: Int? = null

    /**
     * Each flag has three states. Null means it was never read or set and is not sent, while true
     * or false is sent as is.
     */
    var panicAlarmEnabled: Boolean? = null
    var fireAlarmEnabled: Boolean? = null
    var lockdownInitiatedEnabled: Boolean? = null
    var lockdownClearedEnabled: Boolean? = null
    var doorForcedOpenEnabled: Boolean? = null
    var acPowerFailureEnabled: Boolean? = null
    var acPowerRestoredEnabled: Boolean? = null
    var systemLowBatteryEnabled: Boolean? = null
    var doorProppedEnabled: Boolean? = null
    var networkCheckinMissedEnabled: Boolean? = null
    var networkCheckinRestoredEnabled: Boolean? = null
    var cellCheckinMissedEnabled: Boolean? = null
    var cellCheckinRestoredEnabled: Boolean? = null
    var accessGrantedEnabled: Boolean? = null
    var accessDeniedInvalidAreaEnabled: Boolean? = null
    var accessDeniedInvalidTimeEnabled: Boolean? = null
    var accessDeniedInvalidLevelEnabled: Boolean? = null
    var accessDeniedInvalidCodeEnabled: Boolean? = null
    var accessDeniedInactiveCodeEnabled: Boolean? = null

    /**
     * Every assignment is guarded by has(), so keys missing from the input leave their properties
     * as they were. Calling extract again with a partial object therefore merges into the current
     * values instead of clearing them. A key that is present but holds JSON null or an
     * unconvertible value still passes has(), so optInt stores 0 and optBoolean stores false
     * rather than null.
     */
    override fun extract(json: JSONObject) {

        if (json.has("id")) this.id = json.optInt("id")
        if (json.has("site_id")) this.siteId = json.optInt("site_id")
        if (json.has("mobile_device_id")) this.mobileDeviceId = json.optInt("mobile_device_id")

        // Example: extracting {"panic_alarm": true, "site_id": 7} sets panicAlarmEnabled to true
        // and siteId to 7, and leaves fireAlarmEnabled and every other flag unchanged.
        if (json.has("panic_alarm")) this.panicAlarmEnabled = json.optBoolean("panic_alarm")
        if (json.has("fire_alarm")) this.fireAlarmEnabled = json.optBoolean("fire_alarm")
        if (json.has("lockdown_initiated")) this.lockdownInitiatedEnabled =
            json.optBoolean("lockdown_initiated")
        if (json.has("lockdown_cleared")) this.lockdownClearedEnabled =
            json.optBoolean("lockdown_cleared")
        if (json.has("door_forced_open")) this.doorForcedOpenEnabled =
            json.optBoolean("door_forced_open")
        if (json.has("ac_power_failure")) this.acPowerFailureEnabled =
            json.optBoolean("ac_power_failure")
        if (json.has("ac_power_restored")) this.acPowerRestoredEnabled =
            json.optBoolean("ac_power_restored")
        if (json.has("system_low_battery")) this.systemLowBatteryEnabled =
            json.optBoolean("system_low_battery")
        if (json.has("door_propped")) this.doorProppedEnabled = json.optBoolean("door_propped")
        if (json.has("network_checkin_missed")) this.networkCheckinMissedEnabled =
            json.optBoolean("network_checkin_missed")
        if (json.has("network_checkin_restored")) this.networkCheckinRestoredEnabled =
            json.optBoolean("network_checkin_restored")
        if (json.has("cell_checkin_missed")) this.cellCheckinMissedEnabled =
            json.optBoolean("cell_checkin_missed")
        if (json.has("cell_checkin_restored")) this.cellCheckinRestoredEnabled =
            json.optBoolean("cell_checkin_restored")
        if (json.has("access_granted")) this.accessGrantedEnabled =
            json.optBoolean("access_granted")
        if (json.has("access_denied_invalid_area")) this.accessDeniedInvalidAreaEnabled =
            json.optBoolean("access_denied_invalid_area")
        if (json.has("access_denied_invalid_time")) this.accessDeniedInvalidTimeEnabled =
            json.optBoolean("access_denied_invalid_time")
        if (json.has("access_denied_invalid_level")) this.accessDeniedInvalidLevelEnabled =
            json.optBoolean("access_denied_invalid_level")
        if (json.has("access_denied_invalid_code")) this.accessDeniedInvalidCodeEnabled =
            json.optBoolean("access_denied_invalid_code")
        if (json.has("access_denied_inactive_code")) this.accessDeniedInactiveCodeEnabled =
            json.optBoolean("access_denied_inactive_code")
    }

    /**
     * Starts from the base class output so its top-level fields are kept. The setting fields go
     * into a separate child object rather than being mixed in at the top level.
     */
    override fun jsonify(): JSONObject {
        val json = super.jsonify()

        // Collects only the properties that are set, using the same key names that extract reads,
        // so the output of jsonify can be passed back to extract.
        val notificationSettingJson = JSONObject()

        // Each put is skipped for null, so an unset property leaves no key at all instead of being
        // written as a value.
        if (id != null) notificationSettingJson.put("id", id)
        if (siteId != null) notificationSettingJson.put("site_id", siteId)
        if (mobileDeviceId != null) notificationSettingJson.put("mobile_device_id", mobileDeviceId)
        // Only non-null flags are written, so a flag explicitly set to false is still sent and can
        // turn a notification off.
        if (panicAlarmEnabled != null) notificationSettingJson.put(
            "panic_alarm",
            panicAlarmEnabled
        )
        if (fireAlarmEnabled != null) notificationSettingJson.put("fire_alarm", fireAlarmEnabled)
        if (lockdownInitiatedEnabled != null) notificationSettingJson.put(
            "lockdown_initiated",
            lockdownInitiatedEnabled
        )
        if (lockdownClearedEnabled != null) notificationSettingJson.put(
            "lockdown_cleared",
            lockdownClearedEnabled
        )
        if (doorForcedOpenEnabled != null) notificationSettingJson.put(
            "door_forced_open",
            doorForcedOpenEnabled
        )
        if (acPowerFailureEnabled != null) notificationSettingJson.put(
            "ac_power_failure",
            acPowerFailureEnabled
        )
        if (acPowerRestoredEnabled != null) notificationSettingJson.put(
            "ac_power_restored",
            acPowerRestoredEnabled
        )
        if (systemLowBatteryEnabled != null) notificationSettingJson.put(
            "system_low_battery",
            systemLowBatteryEnabled
        )
        if (doorProppedEnabled != null) notificationSettingJson.put(
            "door_propped",
            doorProppedEnabled
        )
        if (networkCheckinMissedEnabled != null) notificationSettingJson.put(
            "network_checkin_missed",
            networkCheckinMissedEnabled
        )
        if (networkCheckinRestoredEnabled != null) notificationSettingJson.put(
            "network_checkin_restored",
            networkCheckinRestoredEnabled
        )
        if (cellCheckinMissedEnabled != null) notificationSettingJson.put(
            "cell_checkin_missed",
            cellCheckinMissedEnabled
        )
        if (cellCheckinRestoredEnabled != null) notificationSettingJson.put(
            "cell_checkin_restored",
            cellCheckinRestoredEnabled
        )
        if (accessGrantedEnabled != null) notificationSettingJson.put(
            "access_granted",
            accessGrantedEnabled
        )
        if (accessDeniedInvalidAreaEnabled != null) notificationSettingJson.put(
            "access_denied_invalid_area",
            accessDeniedInvalidAreaEnabled
        )
        if (accessDeniedInvalidTimeEnabled != null) notificationSettingJson.put(
            "access_denied_invalid_time",
            accessDeniedInvalidTimeEnabled
        )
        if (accessDeniedInvalidLevelEnabled != null) notificationSettingJson.put(
            "access_denied_invalid_level",
            accessDeniedInvalidLevelEnabled
        )
        if (accessDeniedInvalidCodeEnabled != null) notificationSettingJson.put(
            "access_denied_invalid_code",
            accessDeniedInvalidCodeEnabled
        )
        if (accessDeniedInactiveCodeEnabled != null) notificationSettingJson.put(
            "access_denied_inactive_code",
            accessDeniedInactiveCodeEnabled
        )

        // Example: with only siteId = 7 and fireAlarmEnabled = false set, this adds
        // "site_push_registration": {"site_id": 7, "fire_alarm": false} beside the base fields. If
        // nothing is set, the key still appears with an empty object.
        json.put("site_push_registration", notificationSettingJson)

        // Returns the same object that super.jsonify produced, with the nested settings object
        // added to it.
        return json
    }
}
