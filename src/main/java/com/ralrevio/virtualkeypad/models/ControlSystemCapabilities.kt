/*
 * Parses a control system's capability flags from a JSON object into mutable fields and can write
 * some of them back out. The JSON constructor runs extract and then validate, so validate sees a
 * fully populated instance. extract first lets the base Model read its part and then reads each
 * key. The lock user-number range is read only when the nested send_codes_to_locks object reports
 * that it is capable. jsonify adds its keys to whatever the base jsonify produced.
 */
package com.ralrevio.virtualkeypad.models

import org.json.JSONException
import org.json.JSONObject

class ControlSystemCapabilities : Model {
    var instantArming = false
    var canPanic = false
    var lockdownOverride = false
    var canVerifyAlarm = false
    var zwaveOptimize = false
    var general_twilight_scheduling = false
    var temporaryScheduling = false
    var inactiveUser = false
    var userActions = false
    var customActionMessaging = false
    var pushNotificationsSupported = false
    var userCodeRequired = false
    var singleAreaSystem = false
    var send_codes_to_locks = false
    /**
     * Both bounds keep their previous values, 0 on a fresh instance, unless the panel is capable
     * of sending codes to locks.
     */
    var locks_min = 0
    var locks_max = 0

    constructor() : super()

    @Throws(JSONException::class)
    constructor(o: JSONObject) : super() {
        extract(o)
        validate()
    }

    @Throws(JSONException::class)
    override fun extract(`object`: JSONObject) {
        super.extract(`object`)
        // JSONObject.get throws JSONException when the key is absent, so every key read this way
        // is required for extract to succeed.
        instantArming = parseBool(`object`.get("instant_arming"))
        general_twilight_scheduling = parseBool(`object`.get("general_twilight_scheduling"))
        singleAreaSystem = parseBool(`object`.get("single_area_system"))
        zwaveOptimize = parseBool(`object`.get("zwave_optimize"))
        temporaryScheduling = parseBool(`object`.get("temporary_scheduling"))
        userActions = parseBool(`object`.get("user_actions"))
        lockdownOverride = parseBool(`object`.get("lockdown_override"))
        inactiveUser = parseBool(`object`.get("inactive_user"))
        canVerifyAlarm = parseBool(`object`.get("verify_alarms"))
        pushNotificationsSupported = parseBool(`object`, "push_notifications_supported")
        userCodeRequired = parseBool(`object`, "user_code_required")

        canPanic = parseBool(`object`, "remote_panic")
        // getJSONObject throws if the key is missing or is not an object, so this nested object is
        // required even when the capability is false.
        val send_codes_to_locks_object = `object`.getJSONObject("send_codes_to_locks")
        send_codes_to_locks = parseBool(send_codes_to_locks_object.get("capable"))

        // The range is read only when capable; for example, min 1 and max 99 set locks_min to 1
        // and locks_max to 99.
        if (send_codes_to_locks) {
            val user_number_range = send_codes_to_locks_object.getJSONObject("user_number_range")
            locks_min = user_number_range.getInt("min")
            locks_max = user_number_range.getInt("max")
        }

        customActionMessaging = parseBool(`object`, "custom_action_message")
    }

    @Throws(JSONException::class)
    override fun jsonify(): JSONObject {
        // Adds eight flags to the base object's keys; single_area_system and custom_action_message
        // are put as raw Booleans rather than through formatBool.
        val o = super.jsonify()
        o.put("instant_arming", formatBool(instantArming))
        o.put("general_twilight_scheduling", formatBool(general_twilight_scheduling))
        o.put("send_codes_to_locks", formatBool(send_codes_to_locks))
        o.put("single_area_system", singleAreaSystem)
        o.put("zwave_optimize", formatBool(zwaveOptimize))
        o.put("temporary_scheduling", formatBool(temporaryScheduling))
        o.put("inactive_user", formatBool(inactiveUser))
        o.put("custom_action_message", customActionMessaging)
        return o
    }
}
