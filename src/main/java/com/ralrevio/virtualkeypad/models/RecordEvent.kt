/*
 * Models one recorded panel event: it reads and writes the event's JSON fields and builds a
 * localized display line for it. jsonify writes the same keys that extract reads. name, cameraName
 * and the Category visibility checks read the shared control system, door, area and video managers
 * when called, so their results follow that state.
 */
package com.ralrevio.virtualkeypad.models

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.managers.AreasManager
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.DoorManager
import com.ralrevio.virtualkeypad.managers.RecordEventManager
import com.ralrevio.virtualkeypad.managers.VideoManager
import org.apache.commons.lang3.text.StrSubstitutor
import org.json.JSONObject
import java.util.Locale

class RecordEvent : Model() {

    var panelId: Int = -1
    var groupId: Int = -1
    var areaNumber: String? = null
    var deviceNumber: Int? = null
    var videoChannelId: Int = -1
    var panelEvent: Category = Category.UNKNOWN

    /**
     * Each category pairs a visibility check, run anew on every call so it sees the current
     * system's access level, with the string resource used as the verb in name.
     */
    enum class Category(val doShow: () -> Boolean, val resId: Int) {
        ARMED(
            { true },
            R.string.armed
        ),
        DISARMED(
            { true },
            R.string.disarmed
        ),
        ACCESS_GRANTED(
            {
                RecordEventManager.showDoors() && ControlSystemsManager.currentSystem?.servicesManager?.accessLevel == ControlSystemServices.AccessLevel.ALL
            }, R.string.access_granted
        ),
        ACCESS_DENIED(
            {
                val accessLevels = arrayOf(
                    ControlSystemServices.AccessLevel.DENIALS_ONLY,
                    ControlSystemServices.AccessLevel.ALL
                )
                // Denied events pass with level DENIALS_ONLY or ALL, while granted events need
                // ALL; with no current system both checks fail.
                RecordEventManager.showDoors() && accessLevels.contains(ControlSystemsManager.currentSystem?.servicesManager?.accessLevel)
            }, R.string.access_denied
        ),
        UNKNOWN(
            { false },
            R.string.unknown
        );
    }

    override fun extract(o: JSONObject) {
        panelId = o.getInt("PanelId")
        groupId = o.getInt("GroupId")
        videoChannelId = o.getInt("VideoChannelId")
        areaNumber = if (o.isNull("AreaNumber")) null else o.optString("AreaNumber")
        deviceNumber = if (o.isNull("DeviceNumber")) null else o.optString("DeviceNumber")?.toIntOrNull()
        try {
            // The match is by enum name after uppercasing with Locale.ROOT, so "armed" gives
            // ARMED; a missing key or unmatched text throws and falls back to UNKNOWN.
            panelEvent = Category.valueOf(o.getString("PanelEvent").toUpperCase(Locale.ROOT))
        } catch (x: Exception) {
            panelEvent = Category.UNKNOWN
        }
    }

    override fun jsonify(): JSONObject {
        val res = super.jsonify()
        // Ids below zero, including the default -1, are left out, while VideoChannelId is always
        // written.
        if (panelId >= 0) res.put("PanelId", panelId)
        if (groupId >= 0) res.put("GroupId", groupId)
        res.put("VideoChannelId", videoChannelId)
        // In org.json, putting a null value removes the key, so null area and device numbers are
        // omitted.
        res.put("AreaNumber", areaNumber)
        res.put("DeviceNumber", deviceNumber)
        // Lowercased so that extract's uppercasing maps it back to the same category.
        if (panelEvent != Category.UNKNOWN) res.put("PanelEvent", panelEvent.toString().toLowerCase())
        return res
    }

    fun name(): String {
        val pattern: String = VirtualKeypadApplication.instance.getString(R.string.record_event_template)
        var subject = ""
        val values: MutableMap<String, String> = HashMap()

        // Door events take the name of the door whose number equals deviceNumber; if none matches,
        // the subject stays empty.
        if (listOf(
                Category.ACCESS_GRANTED,
                Category.ACCESS_DENIED
            ).contains(panelEvent)
        ) {
            val door = DoorManager.doors.firstOrNull { it.number == deviceNumber }
            subject = door?.name ?: subject
            values["subject"] = subject
        } else {
            // Other events name an area only when the panel arms by area, with areaNumber "2"
            // parsed to 2 and matched; any other arming system, or no current system, gives the
            // localized "any" text.
            when (ControlSystemsManager.currentSystem?.panel?.armingSystem) {
                "AREA" -> {
                    val area = AreasManager.areas.firstOrNull { it.number == areaNumber?.toIntOrNull() }
                    subject = area?.name ?: subject
                }
                else -> {
                    subject = VirtualKeypadApplication.instance.getString(R.string.any)
                }
            }
            values["subject"] = subject
        }

        values["verb"] = VirtualKeypadApplication.instance.getString(panelEvent.resId)

        val sub = StrSubstitutor(values as Map<String?, String?>?)
        return sub.replace(pattern)
    }

    fun cameraName(): String {
        // Returns an empty string when channels holds no entry for videoChannelId.
        return VideoManager.channels[videoChannelId]?.name ?: ""
    }
}
