/*
 * Models a site rule, made of a trigger, an action and the devices it drives, with an optional
 * door, person, zone state, time window and weekdays, and converts it to and from JSON. extract
 * fills the fields from one JSON object and resolves door and user numbers against the shared
 * DoorManager and PersonsManager lists, so those lists must be loaded first. jsonify writes the
 * fields back using the same short codes and keys. extract adds to siteDevices and activeDays
 * rather than replacing them, so calling it again on the same instance accumulates entries.
 */
package com.ralrevio.virtualkeypad.models.siteModels

import android.content.Context
import androidx.annotation.StringRes

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.managers.DoorManager
import com.ralrevio.virtualkeypad.managers.PersonsManager
import com.ralrevio.virtualkeypad.managers.SiteManager
import com.ralrevio.virtualkeypad.models.ControlSystemOutput
import com.ralrevio.virtualkeypad.models.UserProgrammableAction

import org.joda.time.DateTime
import org.joda.time.DateTimeConstants
import org.joda.time.Seconds
import org.joda.time.base.BaseSingleFieldPeriod
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SiteRule() : UserProgrammableAction() {
  companion object {
    val MINIMUM_DURATION_SECONDS = 1
    val MAXIMUM_DURATION_SECONDS = 960
  }

  /**
   * Codes are only unique within one enum: "F" is FIRE_ALARM under the system_trigger key but
   * DOOR_FORCED under device_trigger, so the JSON key decides which enum a code is looked up in.
   */
  interface TRIGGER {
    val remoteVal: String
    @get:StringRes val stringRes: Int
  }

  enum class SYSTEM_TRIGGER: TRIGGER {
    FIRE_ALARM {
      override val remoteVal: String
        get() = "F"
      override val stringRes: Int
        get() = R.string.if_fire_alarm
    },
    FIRE_ALARM_RESTORED {
      override val remoteVal: String
        get() = "R"
      override val stringRes: Int
        get() = R.string.if_fire_alarm_restored
    },
    PANIC_ALARM {
      override val remoteVal: String
        get() = "P"
      override val stringRes: Int
        get() = R.string.if_panic
    },
    LOCKDOWN {
      override val remoteVal: String
        get() = "L"
      override val stringRes: Int
        get() = R.string.if_lockdown
    },
    LOCKDOWN_RESET {
      override val remoteVal: String
        get() = "D"
      override val stringRes: Int
        get() = R.string.if_lockdown_reset
    }
  }

  /**
   * selectUsers is true only for ACCESS_GRANTED and ACCESS_DENIED.
   */
  enum class DEVICE_TRIGGER(val selectUsers: Boolean): TRIGGER {
    DOOR_INPUT(false) {
      override val remoteVal: String
        get() = "-"
      override val stringRes: Int
        get() = R.string.if_door_input
    },
    DOOR_FORCED(false) {
      override val remoteVal: String
        get() = "F"
      override val stringRes: Int
        get() = R.string.if_door_forced
    },
    DOOR_PROPPED(false) {
      override val remoteVal: String
        get() = "P"
      override val stringRes: Int
        get() = R.string.if_door_propped
    },
    ACCESS_GRANTED(true) {
      override val remoteVal: String
        get() = "G"
      override val stringRes: Int
        get() = R.string.if_access_granted
    },
    ACCESS_DENIED(true) {
      override val remoteVal: String
        get() = "D"
      override val stringRes: Int
        get() = R.string.if_access_denied
    }
  }

  enum class DOOR_STATUS_TRIGGER: TRIGGER {
    DOOR_STATUS {
      override val remoteVal: String
        get() = "-"
      override val stringRes: Int
        get() = R.string.door_status_change
    }
  }

  open class SiteActionDevice : ActionDevice {
    /**
     * Unlike the flat device1 fields read in extract, there is no fallback here: an unmatched type
     * or state makes first throw NoSuchElementException, and a missing key makes a getter throw
     * JSONException.
     */
    constructor(o: JSONObject) : super() {
      this.deviceType = DEVICE_TYPE.values().first { it.remoteVal == o.getString("device_type")}
      this.siteState = SITE_STATE.values().first { it.panelVal == o.getString("state") }
      number = o.getString("device_number")
    }

    constructor() : super()

    override fun jsonify(): JSONObject {
      val payload = JSONObject()
      payload.put("device_number", number)
      payload.put("device_type", deviceType.remoteVal)
      payload.put("state", siteState.panelVal)
      return payload
    }

    enum class SITE_STATE(@StringRes val stringRes: Int, val panelVal: String) {
      ON(R.string.on, "1"),
      OFF(R.string.off, "0"),
      ACCESS(R.string.access, "2"),
    }

    var siteState = SITE_STATE.OFF
  }

  var panelId: Int? = null

  /**
   * A null or blank stored name reads back as the localized new_rule text, so extract storing ""
   * for a JSON null name still yields a displayable name.
   */
  override var name: String?
    get() {
      return if (ruleName.isNullOrBlank()) VirtualKeypadApplication.instance.getString(R.string.new_rule) else ruleName ?: ""
    }
    set(value) { ruleName = value }
  var id: Int = 0
  var recordNumber: Int = 0

  var person : SitePerson? = null
  var door: SiteDoor? = null
  var action: ACTION? = null
  var outputs: List<ControlSystemOutput> = emptyList()
  var trigger: TRIGGER? = null
  var siteDevices = mutableSetOf<SiteActionDevice>()

  var user: SiteUserCode? = null
  var users: Collection<Int> = emptyList()

  var status = SiteActionDevice.SITE_STATE.OFF

  override var duration: BaseSingleFieldPeriod = Seconds.ZERO

  private var ruleName: String? = null

  /**
   * Case-insensitive substring test against the displayed name, so an unnamed rule matches terms
   * taken from the new_rule text.
   */
  override fun match(term: String): Boolean {
    return (name ?: "").contains(term, ignoreCase = true)
  }

  /**
   * OUTPUT_ON, OUTPUT_OFF, RECORD_CAMERA and ONLY_NOTIFY share the code "-". When parsing, the
   * first match wins, so a stored "-" always comes back as OUTPUT_ON.
   */
  enum class ACTION(@StringRes val stringRes: Int, val panelVal: String, val hasSubOptions: Boolean = false) {
    LOCKDOWN(R.string.initiate_lockdown, "L"),
    LOCKDOWN_RESET(R.string.initiate_lockdown_reset, "D"),
    PANIC(R.string.initiate_panic, "P"),
    OUTPUT_ON(R.string.turn_output_on, "-", true),
    OUTPUT_OFF(R.string.turn_output_off, "-", true),
    RECORD_CAMERA(R.string.record_clip, "-", true),
    ONLY_NOTIFY(R.string.only_notify, "-")
  }

  override fun extract(json: JSONObject) {
    if (json.has("panel_id")) {
      panelId = json.optInt("panel_id")
    }

    name = if (json.isNull("name")) {
      ""
    } else {
      json.optString("name", "")
    }
    // zoneNumber keeps its previous value when zone_num is missing or not an integer, for example
    // the "-" that jsonify writes for a null zone.
    number = json.getInt("number")
    try {
      zoneNumber = json.getInt("zone_num")
    } catch (e: Exception) {
    }


    if (json.has("id")) {
      id = json.optInt("id")
    }

    if (json.has("panel_id")) {
      panelId = json.optInt("panel_id")
    }

    scheduled = true
    if (json.has("record_number")) {
      recordNumber = json.optInt("record_number")
    }
    if (json.has("system_action")) {
      // An unknown system_action code leaves action unchanged instead of failing.
      val matchedActions = ACTION.values().filter { it.panelVal == json.getString("system_action") }
      if (matchedActions.isNotEmpty()) {
        action = matchedActions.first()
      }
    }

    if (json.has("devices")) {
      val deviceList = json.getJSONArray("devices")
      (0 until deviceList.length()).forEach {
        val deviceJSON = deviceList.getJSONObject(it)
        this.siteDevices.add(SiteActionDevice(deviceJSON))
      }
    }

    // Legacy single-device fields are kept only if a number was read and it is not "000". An
    // unmatched state falls back to OFF and an unmatched type to UNKNOWN, and jsonify later drops
    // UNKNOWN devices.
    val device1 = SiteActionDevice()
    if (json.has("device1")) {
      device1.number = json.optString("device1")
    }
    if (json.has("st_state1")) {
      device1.siteState = SiteActionDevice.SITE_STATE.values().firstOrNull { it.panelVal == json.optString("st_state1") } ?: SiteActionDevice.SITE_STATE.OFF
    }
    if (json.has("act_type1")) {
      device1.deviceType = ActionDevice.DEVICE_TYPE.values().firstOrNull { it.remoteVal == json.optString("act_type1") } ?: ActionDevice.DEVICE_TYPE.UNKNOWN
    }
    if (device1.number != null && device1.number != "000") {
      siteDevices.add(device1)
    }

    if (json.has("system_trigger")) {
      supportsSystemTrigger = true
      val matchedTriggers = SYSTEM_TRIGGER.values().filter { it.remoteVal == json.getString("system_trigger")  }
      if (matchedTriggers.isNotEmpty()) {
        trigger = matchedTriggers.first()
      }
    }

    // Only one trigger is kept, and a recognized system_trigger code takes precedence over
    // device_trigger.
    if ((trigger == null) && (json.has("device_trigger"))) { // It will only be set at this point if it is a system trigger - we only enter this branch if a system trigger is not set
      val matchedTriggers = DEVICE_TRIGGER.values().filter { it.remoteVal == json.getString("device_trigger")  }
      if (matchedTriggers.isNotEmpty()) {
        trigger = matchedTriggers.first()
      }
    }

    if (json.has("site_door_number") && json.getString("site_door_number") != "") {
      val siteDoorNumber = json.getString("site_door_number").toInt()
      // Every door in DoorManager.doors is cast to SiteDoor, so the list must hold only SiteDoor
      // instances. The door number is compared as an Int, so "07" finds door 7.
      val matchedDevices = DoorManager.doors.filter { (it as SiteDoor).siteNumber == siteDoorNumber   }
      if (matchedDevices.isNotEmpty()) {
        door = (matchedDevices.first() as SiteDoor)
      }
    }

    if (json.has("user_number")) {
      val uNumber : String? = json.optString("user_number")
      if (uNumber != "") {
        // Both sides are normalized through toInt().toString(), so user_number "0012" matches a
        // credential code "12". The code's panelId must also equal this rule's panelId, which is
        // why panel_id is read earlier, and a null panelId matches nobody.
        val matchedPeople = PersonsManager.persons.filter { it.value is SitePerson }
          .filterValues { sitePerson -> (sitePerson as SitePerson).credentialList.any { credential ->
          credential.userCodeList.any { it.number != null && it.number!!.toInt().toString() == uNumber?.toInt().toString() && it.panelId == this.panelId && this.panelId != null } } }
        person = matchedPeople.values.firstOrNull() as SitePerson?
      }
    }

    try {
      // A missing or unrecognized zn_st_trig becomes UNSET.
      zoneStatusTrigger = ZONE_STATE.values().first { it.remoteVal == json.getString("zn_st_trig") }
    } catch (e: Exception) {
      zoneStatusTrigger = ZONE_STATE.UNSET
    }

    // Times are parsed as full date-times, shifted into DEFAULT_DATE's zone and reduced to a time
    // of day. The empty string that jsonify writes for an unset time fails to parse and returns
    // null.
    startTime = try { DateTime(json.getString("start_time")).withZone(DEFAULT_DATE.zone).toLocalTime() } catch(e: IllegalArgumentException) { null }
    endTime = try { DateTime(json.getString("end_time")).withZone(DEFAULT_DATE.zone).toLocalTime() } catch(e: IllegalArgumentException) { null }

    try {
      // Accepts either a JSON number or a numeric string, so 30 and "30" both give 30 seconds. An
      // empty string leaves duration unchanged.
      duration = Seconds.seconds(json.getInt("duration"))
    } catch (e: JSONException) {
      if ("" != json.getString("duration")) {
        duration = Seconds.seconds(json.getString("duration").toInt())
      }
    }

    // "S" marks a scheduled rule, and any other value, including the "A" that jsonify writes,
    // makes it unscheduled.
    scheduled = json.getString("schedule") == "S"

    if (parseBool(json.getString("monday"))) {
      activeDays.add(DateTimeConstants.MONDAY)
    }
    if (parseBool(json.getString("tuesday"))) {
      activeDays.add(DateTimeConstants.TUESDAY)
    }
    if (parseBool(json.getString("wednesday"))) {
      activeDays.add(DateTimeConstants.WEDNESDAY)
    }
    if (parseBool(json.getString("thursday"))) {
      activeDays.add(DateTimeConstants.THURSDAY)
    }
    if (parseBool(json.getString("friday"))) {
      activeDays.add(DateTimeConstants.FRIDAY)
    }
    if (parseBool(json.getString("saturday"))) {
      activeDays.add(DateTimeConstants.SATURDAY)
    }
    if (parseBool(json.getString("sunday"))) {
      activeDays.add(DateTimeConstants.SUNDAY)
    }

    try {
      // A missing key makes the lookup throw, so doMessage becomes null instead of false.
      this.doMessage = parseBool(json["sempro_message"])
    } catch (e: Exception) {
      this.doMessage = null
    }

    // Door triggers become door status triggers when the zone is a door status zone, otherwise door input
    if (trigger == DEVICE_TRIGGER.DOOR_INPUT || trigger == DOOR_STATUS_TRIGGER.DOOR_STATUS) {
      trigger = if (SiteDoor.doorStatusZoneNumbers.contains(zoneNumber ?:0)) {
        DOOR_STATUS_TRIGGER.DOOR_STATUS
      } else {
        DEVICE_TRIGGER.DOOR_INPUT
      }
    }
  }

  override fun jsonify() : JSONObject {
    val jsonObject = JSONObject()
    if (panelId != null) {
      jsonObject.put("panel_id", panelId)
    }

    jsonObject.put("name", name)
    // number and zone_num are written as strings, while record_number, duration and hold_time are
    // written as numbers.
    jsonObject.put("number", "$number")
    jsonObject.put("zone_num", "${zoneNumber ?: "-"}")

    val devArray = JSONArray()
    // Devices of UNKNOWN type are left out of the payload.
    siteDevices.forEach {
      if (it.deviceType != ActionDevice.DEVICE_TYPE.UNKNOWN) {
        devArray.put(it.jsonify())
      }
    }
    jsonObject.put("devices", devArray)

    // A record number of 0 means none is set, so the rule number is sent in its place.
    if (recordNumber != 0) {
      jsonObject.put("record_number", recordNumber)
    } else {
      jsonObject.put("record_number", number)
    }

    jsonObject.put("system_action", action?.panelVal)

    // An UNSET system_trigger is written only when the parsed JSON had that key. A SYSTEM_TRIGGER
    // stored in trigger then overwrites this value, and any other trigger is written under
    // device_trigger.
    when (systemTrigger) {
      null -> {
        if (supportsSystemTrigger) {
          jsonObject.put("system_trigger", SYSTEM_STATE.UNSET.remoteVal)
        }
      }
      else -> {
        jsonObject.put("system_trigger", systemTrigger?.remoteVal)
      }
    }

    if (trigger is SYSTEM_TRIGGER) {
      jsonObject.put("system_trigger", trigger?.remoteVal)
    } else {
      jsonObject.put("device_trigger", trigger?.remoteVal)
    }

    door?.let {
      jsonObject.put("site_door_number", "${it.siteNumber}")
    }

    when (zoneStatusTrigger) {
      null -> {
        jsonObject.put("zn_st_trig", ZONE_STATE.UNSET.remoteVal)
      }
      else -> {
        jsonObject.put("zn_st_trig", zoneStatusTrigger!!.remoteVal)
      }
    }

    val uNumber = user?.number ?: ""
    jsonObject.put("user_number", uNumber)
    val site = SiteManager.currentSite
    // site_id comes from the currently selected site, not from anything stored on the rule.
    jsonObject.put("site_id", site?.id)

    // Assumes duration is a Seconds period, so any other BaseSingleFieldPeriod type would throw
    // ClassCastException here.
    jsonObject.put("duration", (duration as Seconds).seconds)
    // Times are written as date-times on DEFAULT_DATE. Unset times are written as "", which
    // extract reads back as null.
    jsonObject.put("start_time", if (startTime != null) { DEFAULT_DATE.withTime(startTime!!) } else "")
    jsonObject.put("end_time", if (endTime != null) { DEFAULT_DATE.withTime(endTime!!) } else "")
    jsonObject.put("schedule", if (scheduled) "S" else "A")

    // An unscheduled rule reports every weekday as active, whatever activeDays holds.
    jsonObject.put("monday", formatBool(if (scheduled) activeDays.contains(DateTimeConstants.MONDAY) else true))
    jsonObject.put("tuesday", formatBool(if (scheduled) activeDays.contains(DateTimeConstants.TUESDAY) else true))
    jsonObject.put("wednesday", formatBool(if (scheduled) activeDays.contains(DateTimeConstants.WEDNESDAY) else true))
    jsonObject.put("thursday", formatBool(if (scheduled) activeDays.contains(DateTimeConstants.THURSDAY) else true))
    jsonObject.put("friday", formatBool(if (scheduled) activeDays.contains(DateTimeConstants.FRIDAY) else true))
    jsonObject.put("saturday", formatBool(if (scheduled) activeDays.contains(DateTimeConstants.SATURDAY) else true))
    jsonObject.put("sunday", formatBool(if (scheduled) activeDays.contains(DateTimeConstants.SUNDAY) else true))

    holdTime?.let {
      // Written in minutes, and only when a hold time is set.
      jsonObject.put("hold_time", it.minutes)
    }

    if (jsonObject.has("sempro_message")) {
      jsonObject.remove("sempro_message")
    }

    return jsonObject
  }

  fun getDescription(c: Context) : String {
    return ""
  }
}
