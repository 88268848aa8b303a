/*
 * Holds a user-programmable panel action: what triggers it (arm state, zone status or system
 * event), when it may run, how long to hold, and which devices it drives. extract fills the fields
 * from a remote JSONObject and marks the action as no longer new, while jsonify writes them back,
 * sending the UNSET codes for triggers left empty. Times of day are kept as UTC LocalTime values
 * and tied to DEFAULT_DATE only when serialized. Devices live in a set of ActionDevice, whose
 * equality looks only at type and number, so two entries that differ only in state count as one.
 */
package com.ralrevio.virtualkeypad.models

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.managers.SystemOptionsManager
import com.ralrevio.virtualkeypad.managers.ZoneInformationManager
import org.joda.time.DateTime
import org.joda.time.DateTimeConstants
import org.joda.time.DateTimeZone
import org.joda.time.LocalTime
import org.joda.time.Minutes
import org.joda.time.base.BaseSingleFieldPeriod
import org.json.JSONArray
import org.json.JSONObject

open class UserProgrammableAction : V1Model() {

    /**
     * Determines the state of an armed panel that will trigger this action.
     */
    enum class ARMED_STATE(val stringRes: Int, val remoteVal: String, val doShow: Boolean = true) {
        ARMED(R.string.armed, "A"),
        DISARMED(R.string.disarmed, "D"),
        BOTH(R.string.armed_disarmed, "E"),
        /**
         * UNSET is hidden from choice lists, and its "-" is what jsonify sends when armState is
         * null.
         */
        UNSET(R.string.choose_arm_state, "-", false)
    }

    /**
     * displayOrder lists opened (0) before closed (1) and all (2); UNSET uses -1 and is hidden.
     */
    enum class ZONE_STATE(val stringRes: Int, val remoteVal: String, val displayOrder: Int, val doShow: Boolean = true) {
        NORMAL(R.string.closed, "N", 1),
        OFF_NORMAL(R.string.opened, "O", 0),
        ACTIVITY(R.string.all, "A", 2),
        /**
         * UNSET shares the code "N" with NORMAL, and first() searches in declaration order, so a
         * received "N" always becomes NORMAL and never UNSET.
         */
        UNSET(R.string.choose_zone_status, "N", -1, false)
    }

    /**
     * doShow decides from the panel whether an option is offered. The armed options need a
     * matching armingSystem and a NORMAL keypad type, the delay and alarm events always show, and
     * UNSET never does.
     */
    enum class SYSTEM_STATE(
        val stringRes: Int,
        val remoteVal: String,
        val displayOrder: Int,
        val doShow: (ControlSystemPanel?) -> Boolean
    ) {
        /**
         * With a null panel, armingSystem is null and equals returns false, so the armed options
         * stay hidden.
         */
        ARMED_HOME(R.string.armed_home, "H", 1, {
            ((it?.armingSystem.equals("HSA") || it?.armingSystem.equals("HA")) && SystemOptionsManager.keypadType == SystemOptionsManager.KEYPAD_TYPE.NORMAL)
        }),
        ARMED_SLEEP(R.string.armed_sleep, "L", 2, {
            (it?.armingSystem.equals("HSA") && SystemOptionsManager.keypadType == SystemOptionsManager.KEYPAD_TYPE.NORMAL)
        }),
        ARMED_AWAY(R.string.armed_away, "A", 3, {
            ((it?.armingSystem.equals("HSA") || it?.armingSystem.equals("HA")) && SystemOptionsManager.keypadType == SystemOptionsManager.KEYPAD_TYPE.NORMAL)
        }),
        ARMED_PERIMETER(R.string.armed_perimeter, "M", 4, {
            (it?.armingSystem.equals("AP") && SystemOptionsManager.keypadType == SystemOptionsManager.KEYPAD_TYPE.NORMAL)
        }),
        /**
         * ARMED_ALL has the same displayOrder (4) as ARMED_PERIMETER, and both show only for the
         * "AP" arming system.
         */
        ARMED_ALL(R.string.armed_all, "V", 4, {
            (it?.armingSystem.equals("AP") && SystemOptionsManager.keypadType == SystemOptionsManager.KEYPAD_TYPE.NORMAL)
        }),
        DISARMED(R.string.disarmed, "D", 5, { true }),
        EXIT_DELAY_START(R.string.exit_delay_starts, "S", 6, { true }),
        EXIT_DELAY_ENDS(R.string.exit_delay_ends, "E", 7, { true }),
        ENTRY_DELAY_STARTS(R.string.entry_delay_starts, "N", 8, { true }),
        FIRE_ALARM(R.string.fire_alarm, "F", 9, { true }),
        PANIC_ALARM(R.string.panic_alarm, "P", 10, { true }),
        BURGLARY_ALARM(R.string.burglary_alarm, "B", 11, { true }),
        UNSET(
            R.string.choose_system_action,
            remoteVal = "-",
            displayOrder = -1,
            doShow = { false })
    }

    /**
     * Reading name never yields null or blank text, because a blank value returns the localized
     * placeholder. jsonify reads through this getter, so an action with no name is sent with the
     * placeholder text.
     */
    open var name: String? = null
        get() {
            if (field.isNullOrBlank()) {
                return VirtualKeypadApplication.instance.getString(R.string.new_custom_action)
            }

            return field
        }
    var number: Int? = null
    /**
     * The getter ignores the backing field and looks the zone up by zoneNumber, returning null
     * when the zones are not loaded or none matches. The setter keeps zoneNumber in step so that
     * later reads find the zone.
     */
    var zone: ZoneInformation? = null
        get() = ZoneInformationManager.zones?.firstOrNull { it.number == zoneNumber }
        set(value) {
            field = value
            zoneNumber = field?.number
        }
    var zoneNumber: Int? = null
    var armState: ARMED_STATE? = null
    var zoneStatusTrigger: ZONE_STATE? = ZONE_STATE.UNSET
    var systemTrigger: SYSTEM_STATE? = null
    /**
     * jsonify casts this value to Minutes, so only Minutes values may be assigned here.
     */
    open var duration: BaseSingleFieldPeriod = Minutes.ZERO
    var startTime: LocalTime? = null
    var endTime: LocalTime? = null

    // Fixed UTC reference date used to convert between times of day and full timestamps
    val DEFAULT_DATE = DateTime(DateTimeZone.UTC)
        .withTimeAtStartOfDay()
        .withYear(2000)
        .withMonthOfYear(1)
        .withDayOfMonth(3)

    /**
     * True if this event is scheduled, false if it should run at any time as desired
     */
    var scheduled: Boolean = false

    /**
     * Holds Joda day constants, from MONDAY (1) to SUNDAY (7). extract only adds to this set and
     * devices, so extracting twice into the same object merges the results.
     */
    var activeDays: MutableSet<Int> = mutableSetOf()

    /**
     * Whether or not this system supports system triggered commands (vs zone triggered).
     */
    var supportsSystemTrigger: Boolean = false
    var devices: MutableSet<ActionDevice> = mutableSetOf()
    var holdTime: Minutes? = null
    var doMessage: Boolean? = null

    /**
     * Whether this action is new rather than extracted from existing data.
     */
    var isNew = true

    override fun extract(jsonObject: JSONObject) {
        super.extract(jsonObject)
        isNew = false

        name = if (jsonObject.isNull("name")) "" else jsonObject.optString("name", "")
        // optInt gives 0 when the key is missing.
        number = jsonObject.optInt("number")

        // A missing or non-numeric zone_num, such as the "-" that jsonify writes, throws and
        // leaves zoneNumber as it was.
        try {
            zoneNumber = jsonObject.getInt("zone_num")
        } catch (e: Exception) {
        }

        if (jsonObject.has("arm_state"))
            // The code must match one of the values: first() throws for an unknown arm_state, and
            // that exception leaves extract.
            armState = ARMED_STATE.values().first { it.remoteVal == jsonObject.getString("arm_state") }

        try {
            // A missing key or an unknown code falls back to UNSET.
            zoneStatusTrigger = ZONE_STATE.values().first { it.remoteVal == jsonObject.getString("zn_st_trig") }
        } catch (e: Exception) {
            zoneStatusTrigger = ZONE_STATE.UNSET
        }

        // The timestamp is moved to UTC before the time of day is taken, so
        // "2000-01-03T08:30:00-05:00" becomes 13:30. Only IllegalArgumentException is caught,
        // which covers the empty string that jsonify writes when there is no time.
        startTime = try {
            DateTime(jsonObject.getString("start_time"))
                .withZone(DEFAULT_DATE.zone)
                .toLocalTime()
        } catch (e: IllegalArgumentException) {
            null
        }

        endTime = try {
            DateTime(jsonObject.getString("end_time"))
                .withZone(DEFAULT_DATE.zone)
                .toLocalTime()
        } catch (e: IllegalArgumentException) {
            null
        }

        duration = Minutes.minutes(jsonObject.optInt("duration", 0))

        // Only "S" means scheduled. Any other value, such as the "A" that jsonify writes, means
        // the action may run at any time.
        scheduled = jsonObject.getString("schedule") == "S"

        if (parseBool(jsonObject.getString("monday"))) activeDays.add(DateTimeConstants.MONDAY)
        if (parseBool(jsonObject.getString("tuesday"))) activeDays.add(DateTimeConstants.TUESDAY)
        if (parseBool(jsonObject.getString("wednesday"))) activeDays.add(DateTimeConstants.WEDNESDAY)
        if (parseBool(jsonObject.getString("thursday"))) activeDays.add(DateTimeConstants.THURSDAY)
        if (parseBool(jsonObject.getString("friday"))) activeDays.add(DateTimeConstants.FRIDAY)
        if (parseBool(jsonObject.getString("saturday"))) activeDays.add(DateTimeConstants.SATURDAY)
        if (parseBool(jsonObject.getString("sunday"))) activeDays.add(DateTimeConstants.SUNDAY)

        // Because the set relies on ActionDevice equality, devices with the same type and number
        // are kept only once.
        val devicesArray = jsonObject.getJSONArray("devices")
        for (i in 0 until devicesArray.length())
            devices.add(ActionDevice(devicesArray.getJSONObject(i)))

        holdTime = try {
            // A null parse result is turned into an exception, so that case and a missing key both
            // leave holdTime null.
            Minutes.minutes(parseInt(jsonObject.getInt("hold_time")) ?: throw NullPointerException())
        } catch (e: Exception) {
            null
        }

        doMessage = try {
            // The get operator throws for a missing key, which leaves doMessage null.
            parseBool(jsonObject["sempro_message"])
        } catch (e: Exception) {
            null
        }

        // Support is inferred only from the key being present, so an unknown value still marks the
        // action as supporting system triggers, with UNSET as the trigger.
        supportsSystemTrigger = jsonObject.has("system_trigger")
        if (jsonObject.has("system_trigger")) {
            systemTrigger = try {
                SYSTEM_STATE.values().first { it.remoteVal == jsonObject.getString("system_trigger") }
            } catch (e: Exception) {
                SYSTEM_STATE.UNSET
            }
        }
    }

    override fun jsonify(): JSONObject {
        val data = JSONObject()

        data.put("name", name)
        // A null number is sent as the string "null".
        data.put("number", number.toString())
        data.put("zone_num", zoneNumber?.toString() ?: "-")
        data.put("arm_state", armState?.remoteVal ?: ARMED_STATE.UNSET.remoteVal)
        if (zoneStatusTrigger != null)
            data.put("zn_st_trig", zoneStatusTrigger?.remoteVal)
        else
            data.put("zn_st_trig", ZONE_STATE.UNSET.remoteVal)
        // When there is no trigger and no support, the key is left out, which matches how extract
        // infers support from the key being present.
        if (systemTrigger != null)
            data.put("system_trigger", systemTrigger?.remoteVal)
        else if (supportsSystemTrigger)
            data.put("system_trigger", SYSTEM_STATE.UNSET.remoteVal)
        data.put("duration", (duration as Minutes).minutes)
        // The time is attached to DEFAULT_DATE, so 13:30 goes out as a timestamp on 3 January 2000
        // UTC. A missing time is sent as an empty string.
        data.put("start_time", startTime?.let { DEFAULT_DATE.withTime(it) } ?: "")
        data.put("end_time", endTime?.let { DEFAULT_DATE.withTime(it) } ?: "")
        data.put("schedule", if (scheduled) "S" else "A")
        // Unless the action is scheduled, every day flag is sent as true, whatever activeDays
        // holds.
        data.put("monday", formatBool(if (scheduled) activeDays.contains(DateTimeConstants.MONDAY) else true))
        data.put("tuesday", formatBool(if (scheduled) activeDays.contains(DateTimeConstants.TUESDAY) else true))
        data.put("wednesday", formatBool(if (scheduled) activeDays.contains(DateTimeConstants.WEDNESDAY) else true))
        data.put("thursday", formatBool(if (scheduled) activeDays.contains(DateTimeConstants.THURSDAY) else true))
        data.put("friday", formatBool(if (scheduled) activeDays.contains(DateTimeConstants.FRIDAY) else true))
        data.put("saturday", formatBool(if (scheduled) activeDays.contains(DateTimeConstants.SATURDAY) else true))
        data.put("sunday", formatBool(if (scheduled) activeDays.contains(DateTimeConstants.SUNDAY) else true))
        // A null holdTime or doMessage leaves its key out of the JSON entirely.
        holdTime?.let { data.put("hold_time", it.minutes) }
        doMessage?.let { data.put("sempro_message", formatBool(it)) }

        val actionDevices = JSONArray()
        devices.forEach { actionDevices.put(it.jsonify()) }
        data.put("devices", actionDevices)

        return data
    }

    open class ActionDevice : Model {
        enum class DEVICE_TYPE(val remoteVal: String) {
            FAVORITE("F"),
            ZWAVE("Z"),
            OUTPUT("O"),
            UNKNOWN("-")
        }

        /**
         * Starts with type UNKNOWN, state ALL and no number, ready to be filled in by setters.
         */
        constructor() : super()

        constructor(jsonObject: JSONObject) : super() {
            // Unknown device_type or state codes make first() throw, so one bad device entry makes
            // the enclosing extract fail.
            deviceType = DEVICE_TYPE.values().first { it.remoteVal == jsonObject.getString("device_type") }
            state = STATE.values().first { it.remoteVal == jsonObject.getString("state") }
            number = jsonObject.getString("device_number")
        }

        enum class STATE(val remoteVal: String) {
            ON("1"),
            OFF("0"),
            ALL("-")
        }

        var deviceType: DEVICE_TYPE = DEVICE_TYPE.UNKNOWN
        var state: STATE = STATE.ALL
        var number: String? = null

        override fun jsonify(): JSONObject {
            val data = JSONObject()

            data.put("device_number", number)
            data.put("device_type", deviceType.remoteVal)
            data.put("state", state.remoteVal)

            return data
        }

        /**
         * state is not compared, so the same device with a different on or off state counts as
         * equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other?.javaClass != javaClass) return false

            other as ActionDevice

            if (other.deviceType != deviceType) return false
            if (other.number != number) return false

            return true
        }

        override fun hashCode(): Int {
            var result = deviceType.hashCode()
            // A null number hashes as the string "null", which matches equals treating two null
            // numbers as equal.
            result += number.toString().hashCode()
            return result
        }
    }
}
