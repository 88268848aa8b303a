/*
 * Holds one user profile's settings and moves them to and from JSON: its numbers, per-feature
 * permission flags kept in optionMap, and lists of schedule, area and door ids. extract fills the
 * fields from a JSONObject, and jsonify builds one back with the same snake_case keys, so a key
 * added to one must be added to the other. Reading tolerates a few optional keys, while writing
 * adds some keys only when the current control system's capabilities or ProfileManager allow them.
 * The init block seeds every flag false, so lookups work even before extract runs.
 */
package com.ralrevio.virtualkeypad.models

import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.ProfileManager

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

open class Profile : Model() {
    lateinit var name: String
    var number: Int = 0
    var linkedId: Int? = null
    var rearmDly: Int = 0
    var outGrp: Int = 0
    var inactiveDays = 0
    lateinit var accessibleSchedules: ArrayList<Int>
    lateinit var accessibleAreas: ArrayList<Int>
    lateinit var armableAreas: ArrayList<Int>
    /**
     * Keys are the camelCase names seeded in init, and each is paired by hand with a snake_case
     * JSON key in extract and jsonify. "wifiSetup" is not seeded, so it appears only after extract
     * finds it in the payload.
     */
    lateinit var optionMap: HashMap<String, Boolean>
    /**
     * Null means no private_doors array has been read; jsonify then leaves the key out instead of
     * writing an empty array.
     */
    var privateDoors: MutableList<Int>? = null

    /**
     * Runs before any extract, so temporary() and the fallbacks in jsonify see a defined value
     * even for a profile that was never loaded.
     */
    init {
        optionMap = HashMap()
        optionMap["arm"] = false
        optionMap["disarm"] = false
        optionMap["alrmSilnc"] = false
        optionMap["snsrReset"] = false
        optionMap["lckdwn"] = false
        optionMap["lkdnOvrrd"] = false
        optionMap["dLckUlck"] = false
        optionMap["doorAccss"] = false
        optionMap["armAreas"] = false
        optionMap["outputsOn"] = false
        optionMap["zoneStat"] = false
        optionMap["bypass"] = false
        optionMap["zoneMonit"] = false
        optionMap["systmStat"] = false
        optionMap["systmTest"] = false
        optionMap["profiles"] = false
        optionMap["userCodes"] = false
        optionMap["xtend"] = false
        optionMap["scheds"] = false
        optionMap["setTime"] = false
        optionMap["dispEvent"] = false
        optionMap["srvcReq"] = false
        optionMap["fireDrill"] = false
        optionMap["tempCode"] = false
        optionMap["antiPass"] = false
        optionMap["easyArm"] = false
        optionMap["secLang"] = false
        optionMap["cardPPin"] = false

        name = ""
        accessibleSchedules = ArrayList(0)
        accessibleAreas = ArrayList(0)
        armableAreas = ArrayList(0)
    }

    fun temporary(): Boolean {
        // getValue throws on a missing key, but "tempCode" is always present because init seeds it
        // and extract only overwrites it.
        return optionMap.getValue("tempCode")
    }

    @Throws(JSONException::class)
    override fun extract(jsonObject: JSONObject) {
        super.extract(jsonObject)

        name = jsonObject.getString("name")
        number = jsonObject.getInt("number")
        rearmDly = jsonObject.getInt("rearm_dly")
        outGrp = jsonObject.getInt("out_grp")
        // optInt gives 0 when the key is absent or not numeric, so this field never makes extract
        // throw.
        inactiveDays = jsonObject.optInt("inactivuad")

        // Indexing the JSONObject throws JSONException on a missing key, so each of these flags
        // must be present in the payload; the raw value is handed to parseBool.
        optionMap["alrmSilnc"] = parseBool(jsonObject["alrm_silnc"])
        optionMap["antiPass"] = parseBool(jsonObject["anti_pass"])
        optionMap["arm"] = parseBool(jsonObject["arm"])
        optionMap["armAreas"] = parseBool(jsonObject["arm_areas"])
        optionMap["bypass"] = parseBool(jsonObject["bypass"])
        optionMap["cardPPin"] = parseBool(jsonObject["card_p_pin"])
        optionMap["dLckUlck"] = parseBool(jsonObject["d_lck_ulck"])
        optionMap["disarm"] = parseBool(jsonObject["disarm"])
        optionMap["dispEvent"] = parseBool(jsonObject["disp_event"])
        optionMap["doorAccss"] = parseBool(jsonObject["door_accss"])
        optionMap["easyArm"] = parseBool(jsonObject["easy_arm"])
        optionMap["fireDrill"] = parseBool(jsonObject["fire_drill"])
        optionMap["lckdwn"] = parseBool(jsonObject["lckdwn"])
        optionMap["outputsOn"] = parseBool(jsonObject["outputs_on"])
        optionMap["profiles"] = parseBool(jsonObject["profiles"])
        optionMap["scheds"] = parseBool(jsonObject["scheds"])
        optionMap["secLang"] = parseBool(jsonObject["sec_lang"])
        optionMap["setTime"] = parseBool(jsonObject["set_time"])
        optionMap["snsrReset"] = parseBool(jsonObject["snsr_reset"])
        optionMap["srvcReq"] = parseBool(jsonObject["srvc_req"])
        optionMap["systmStat"] = parseBool(jsonObject["systm_stat"])
        optionMap["systmTest"] = parseBool(jsonObject["systm_test"])
        optionMap["tempCode"] = parseBool(jsonObject["temp_code"])
        optionMap["userCodes"] = parseBool(jsonObject["user_codes"])
        optionMap["xtend"] = parseBool(jsonObject["xtend"])
        optionMap["zoneMonit"] = parseBool(jsonObject["zone_monit"])
        optionMap["zoneStat"] = parseBool(jsonObject["zone_stat"])

        // These two keys are optional: a missing key throws JSONException, which is swallowed, so
        // the map keeps its earlier value (false from init for lkdnOvrrd, absent for wifiSetup).
        try {
            optionMap["wifiSetup"] = parseBool(jsonObject["wifi_setup"])
        } catch (ignored: JSONException) {
        }

        try {
            optionMap["lkdnOvrrd"] = parseBool(jsonObject["lkdn_ovrrd"])
        } catch (ignored: JSONException) {
        }

        // Each list is replaced rather than appended to, so calling extract twice does not
        // duplicate ids; for an empty array, 0..-1 is an empty range and the list stays empty.
        val sched = jsonObject.getJSONArray("accessible_schedules")
        accessibleSchedules = ArrayList()

        for (i in 0..sched.length() - 1) {
            accessibleSchedules.add(sched.getInt(i))
        }

        val arr = jsonObject.getJSONArray("accessible_areas")
        accessibleAreas = ArrayList()

        for (i in 0..arr.length() - 1) {
            accessibleAreas.add(arr.getInt(i))
        }

        // optJSONArray returns null when the key is missing, and in that case privateDoors keeps
        // whatever it held before this call.
        jsonObject.optJSONArray("private_doors")?.let { privateDoors ->
            this.privateDoors = java.util.ArrayList()

            for (i in 0 until privateDoors.length()) {
                this.privateDoors?.add(privateDoors.getInt(i))
            }
        }

        val areas = jsonObject.getJSONArray("armable_areas")
        armableAreas = ArrayList()

        for (i in 0..areas.length() - 1) {
            armableAreas.add(areas.getInt(i))
        }

        // A negative id means no linked profile
        linkedId = jsonObject.optInt("linked_profile_id", -1).let {
            // Example: 3 stays 3 and 0 stays 0, while a missing key defaults to -1 and becomes
            // null.
            if (it < 0) null else it
        }
    }

    @Throws(JSONException::class)
    override fun jsonify(): JSONObject {
        val json = super.jsonify()

        json.put("name", name)
        json.put("number", number)
        json.put("out_grp", outGrp)
        json.put("rearm_dly", rearmDly)
        // inactivuad is written only when a current system exists and reports inactiveUser; with
        // no current system, the key is left out.
        ControlSystemsManager.currentSystem?.capabilities?.let {
            if (it.inactiveUser) {
                json.put("inactivuad", inactiveDays)
            }
        }
        // The ?: false fallbacks only matter if a seeded key was removed from optionMap, because
        // init puts every one of these keys in place.
        json.put("alrm_silnc", formatBool(optionMap["alrmSilnc"] ?: false))
        json.put("anti_pass", formatBool(optionMap["antiPass"] ?: false))
        json.put("arm", formatBool(optionMap["arm"] ?: false))
        json.put("arm_areas", formatBool(optionMap["armAreas"] ?: false))
        json.put("bypass", formatBool(optionMap["bypass"] ?: false))
        json.put("card_p_pin", formatBool(optionMap["cardPPin"] ?: false))
        json.put("d_lck_ulck", formatBool(optionMap["dLckUlck"] ?: false))
        json.put("disarm", formatBool(optionMap["disarm"] ?: false))
        json.put("disp_event", formatBool(optionMap["dispEvent"] ?: false))
        json.put("door_accss", formatBool(optionMap["doorAccss"] ?: false))
        json.put("easy_arm", formatBool(optionMap["easyArm"] ?: false))
        json.put("fire_drill", formatBool(optionMap["fireDrill"] ?: false))
        json.put("lckdwn", formatBool(optionMap["lckdwn"] ?: false))
        json.put("outputs_on", formatBool(optionMap["outputsOn"] ?: false))
        json.put("profiles", formatBool(optionMap["profiles"] ?: false))
        json.put("scheds", formatBool(optionMap["scheds"] ?: false))
        json.put("sec_lang", formatBool(optionMap["secLang"] ?: false))
        json.put("set_time", formatBool(optionMap["setTime"] ?: false))
        json.put("snsr_reset", formatBool(optionMap["snsrReset"] ?: false))
        json.put("srvc_req", formatBool(optionMap["srvcReq"] ?: false))
        json.put("systm_stat", formatBool(optionMap["systmStat"] ?: false))
        json.put("systm_test", formatBool(optionMap["systmTest"] ?: false))
        json.put("temp_code", formatBool(optionMap["tempCode"] ?: false))
        json.put("user_codes", formatBool(optionMap["userCodes"] ?: false))
        json.put("xtend", formatBool(optionMap["xtend"] ?: false))
        json.put("zone_monit", formatBool(optionMap["zoneMonit"] ?: false))
        json.put("zone_stat", formatBool(optionMap["zoneStat"] ?: false))

        // wifiSetup may never have been set, and == true turns an absent entry into false.
        if (ProfileManager.supportsWifiSetup) {
            json.put("wifi_setup", formatBool(optionMap["wifiSetup"] == true))
        }

        // As with inactivuad, lkdn_ovrrd is sent only when the current system reports
        // lockdownOverride.
        ControlSystemsManager.currentSystem?.capabilities?.let {
            if (it.lockdownOverride) {
                json.put("lkdn_ovrrd", formatBool(optionMap["lkdnOvrrd"] ?: false))
            }
        }

        val savedSchedules = JSONArray()
        for (schedule in accessibleSchedules) {
            savedSchedules.put(schedule)
        }
        json.put("accessible_schedules", savedSchedules)

        val savedAreas = JSONArray()
        for (area in accessibleAreas) {
            savedAreas.put(area)
        }
        json.put("accessible_areas", savedAreas)

        val savedArmableAreas = JSONArray()
        for (armableArea in armableAreas) {
            savedArmableAreas.put(armableArea)
        }
        json.put("armable_areas", savedArmableAreas)

        privateDoors?.let {
            val privateDoors = JSONArray()

            for (privateDoor in it) {
                privateDoors.put(privateDoor)
            }

            json.put("private_doors", privateDoors)
        }
        // A null linkedId leaves the key out; extract then reads the -1 default and restores null,
        // so a round trip keeps the profile unlinked.
        linkedId?.let {
            json.put("linked_profile_id", it)
        }
        return json
    }

    override fun match(search: String): Boolean {
        // Case-insensitive substring test on the name; an empty search matches every profile.
        return name.contains(search, true)
    }

    fun purgeNonPrivateDoors(models: Map<Int, Door>) {
        // Keeps only the ids whose Door is in models and has canPrivate true, so an id missing
        // from models is dropped. Example: doors [1, 2], with door 1 private-capable and door 2
        // absent, gives [1]. A null list stays null.
        privateDoors = privateDoors?.filter {
            models[it]?.canPrivate == true
        }?.toMutableList()
    }
}
