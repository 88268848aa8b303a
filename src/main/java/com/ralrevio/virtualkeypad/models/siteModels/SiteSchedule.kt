/*
 * Turns site schedule JSON into the base schedule's week map, area, output and door lists and
 * temporary date range, and turns them back into JSON with jsonify. The week map holds fourteen
 * entries keyed by day prefix plus "Open" or "Close", which extract, jsonify and formatSchedule
 * all read or write by the same keys. formatSchedule builds those entries from a UiSchedule's
 * start and end times and enabled days, then copies its temporary-schedule and auto-unlock
 * settings. The init block runs on construction, so the end date defaults to a week after the base
 * class's begin date until extract or formatSchedule overwrites it.
 */
package com.ralrevio.virtualkeypad.models.siteModels

import com.ralrevio.virtualkeypad.helpers.TimeHelper
import com.ralrevio.virtualkeypad.managers.ScheduleManager
import com.ralrevio.virtualkeypad.models.Schedule
import com.ralrevio.virtualkeypad.models.XRSchedule
import org.joda.time.DateTime
import org.joda.time.DateTimeConstants
import org.json.JSONArray
import org.json.JSONObject

class SiteSchedule : XRSchedule() {

    /**
     * Panel id, sent as "panel_id"; optInt leaves it 0 when the key is missing.
     */
    var panelId: Int = 0
    /**
     * 0 means no id, and jsonify then leaves "id" out of the payload.
     */
    var id: Int = 0
    var linkedId: Int? = null
    var autoUnlockSuppress: Boolean = false
    var type: Int = 0
    /**
     * Not read or written by this class.
     */
    var doDelete: Boolean = false

    override val supportsTwilight: Boolean
        get() = false

    /**
     * Fills this schedule from a server object; keys that are absent leave most fields as they
     * were, except name, linkedId, panelId, id and the week entries, which are always overwritten.
     */
    override fun extract(`object`: JSONObject) {
        if (`object`.has("number"))
            number = `object`.optInt("number")
        // When both keys are present, "record_number" wins because it is read second.
        if (`object`.has("record_number"))
            number = `object`.optInt("record_number")
        name = `object`.optString("name")
        // A missing or null key leaves this null, so jsonify then omits it.
        linkedId = if (`object`.isNull("linked_time_schedule_id")) null else `object`.optInt("linked_time_schedule_id")
        panelId = `object`.optInt("panel_id")
        id = `object`.optInt("id")
        if (`object`.has("auto_unlock_suppress"))
            autoUnlockSuppress = parseBool(`object`, "auto_unlock_suppress")
        // Open entries are built with an explicit day-of-week constant, while the close entries
        // below take only the object and key.
        week["sunOpen"] = Schedule.ScheduleTime(DateTimeConstants.SUNDAY, `object`, "sun_open")
        week["monOpen"] = Schedule.ScheduleTime(DateTimeConstants.MONDAY, `object`, "mon_open")
        week["tueOpen"] = Schedule.ScheduleTime(DateTimeConstants.TUESDAY, `object`, "tue_open")
        week["wedOpen"] = Schedule.ScheduleTime(DateTimeConstants.WEDNESDAY, `object`, "wed_open")
        week["thuOpen"] = Schedule.ScheduleTime(DateTimeConstants.THURSDAY, `object`, "thu_open")
        week["friOpen"] = Schedule.ScheduleTime(DateTimeConstants.FRIDAY, `object`, "fri_open")
        week["satOpen"] = Schedule.ScheduleTime(DateTimeConstants.SATURDAY, `object`, "sat_open")
        week["sunClose"] = Schedule.ScheduleTime(`object`, "sun_close")
        week["monClose"] = Schedule.ScheduleTime(`object`, "mon_close")
        week["tueClose"] = Schedule.ScheduleTime(`object`, "tue_close")
        week["wedClose"] = Schedule.ScheduleTime(`object`, "wed_close")
        week["thuClose"] = Schedule.ScheduleTime(`object`, "thu_close")
        week["friClose"] = Schedule.ScheduleTime(`object`, "fri_close")
        week["satClose"] = Schedule.ScheduleTime(`object`, "sat_close")

        // Areas and outputs are appended to the existing lists rather than replacing them, so
        // calling extract twice duplicates entries.
        if (`object`.has("area_ids")) {
            val areasJson = `object`.getJSONArray("area_ids")
            for (i in 0 until areasJson.length()) {
                areas.add(areasJson.getInt(i))
            }
        }

        // Outputs arrive as objects carrying a "number" field, but jsonify writes them back as a
        // plain int array under "output_ids".
        if (`object`.has("outputs")) {
            val outputsJson = `object`.getJSONArray("outputs")
            for (i in 0 until outputsJson.length()) {
                val output = outputsJson.getJSONObject(i)
                if (output.has("number")) {
                    outputs.add(output.optInt("number"))
                }
            }
        }

        // Doors get a fresh list for each key, so when both "doors" and "door_ids" are present the
        // "door_ids" values replace the others.
        if (`object`.has("doors")) {
            doors = ArrayList()
            val doorsJson = `object`.getJSONArray("doors")
            for (i in 0 until doorsJson.length()) {
                val door = doorsJson.getJSONObject(i)
                if (door.has("number")) {
                    doors.add(door.optInt("number"))
                }
            }
        }

        if (`object`.has("door_ids")) {
            doors = ArrayList()
            val doorsJson = `object`.getJSONArray("door_ids")
            for (i in 0 until doorsJson.length()) {
                doors.add(doorsJson.getInt(i))
            }
        }

        // Only the exact string "Y" turns the temporary schedule on; anything else, including a
        // missing key, turns it off.
        tempSchedule = `object`.optString("temp_sched") == "Y"

        if (tempSchedule) {

            var date:String
            // Begin Date
            date = `object`.optString("begin_date")
            // Strings longer than four characters are parsed as ISO times and fall back to now if
            // parsing returns null; the no-date case keeps the current begin date.
            when {
            // assume ISO8601
                date.length > 4 -> tempScheduleBeginDate = TimeHelper.parseDateTime(`object`.optString("begin_date")) ?: DateTime.now()
            // invalid date, or 0000 (no date set)
                date.isEmpty() || date == "0000" -> {
                }
            // legacy ddMM
                else -> {
                    // Four characters are read as day then month, so "2512" gives day 25, month
                    // 12, at midnight in the current year.
                    val dayMonth = `object`.getString("begin_date")
                    val day = dayMonth.substring(0,2).toInt()
                    val month = dayMonth.substring(2,4).toInt()
                    tempScheduleBeginDate = DateTime.now().withTimeAtStartOfDay().withMonthOfYear(month).withDayOfMonth(day)
                }
            }

            // End Date
            date = `object`.optString("end_date")
            // End date follows the same three cases as the begin date; the no-date case keeps the
            // current end date.
            when {
            // assume ISO8601
                date.length > 4 -> tempScheduleEndDate = TimeHelper.parseDateTime(`object`.optString("end_date")) ?: DateTime.now()
            // invalid date, or 0000 (no date set)
                date.isEmpty() || date == "0000" -> {
                }
            // legacy ddMM
                else -> {
                    val dayMonth = `object`.getString("end_date")
                    val day = dayMonth.subSequence(0, 2).toString().toInt()
                    val month = dayMonth.subSequence(2, 4).toString().toInt()
                    tempScheduleEndDate = DateTime().withTimeAtStartOfDay().withMonthOfYear(month).withDayOfMonth(day)
                }
            }
        }
    }

    /**
     * Builds the upload payload; each week slot, area, output and door is written every time,
     * while linkedId and id appear only when set.
     */
    override fun jsonify(): JSONObject {
        val `object` = JSONObject()

        // Skipped when linkedId is null, so the key is absent rather than null.
        linkedId?.apply {
            `object`.put("linked_time_schedule_id", linkedId)
        }
        `object`.put("panel_id", panelId)
        `object`.put("number", number)
        `object`.put("name", name)
        if (id != 0)
            `object`.put("id", id)
        `object`.put("auto_unlock_suppress", formatBool(autoUnlockSuppress))

        jsonifyScheduleTime(`object`, "sun_open", week["sunOpen"])
        jsonifyScheduleTime(`object`, "mon_open", week["monOpen"])
        jsonifyScheduleTime(`object`, "tue_open", week["tueOpen"])
        jsonifyScheduleTime(`object`, "wed_open", week["wedOpen"])
        jsonifyScheduleTime(`object`, "thu_open", week["thuOpen"])
        jsonifyScheduleTime(`object`, "fri_open", week["friOpen"])
        jsonifyScheduleTime(`object`, "sat_open", week["satOpen"])
        jsonifyScheduleTime(`object`, "sun_close", week["sunClose"])
        jsonifyScheduleTime(`object`, "mon_close", week["monClose"])
        jsonifyScheduleTime(`object`, "tue_close", week["tueClose"])
        jsonifyScheduleTime(`object`, "wed_close", week["wedClose"])
        jsonifyScheduleTime(`object`, "thu_close", week["thuClose"])
        jsonifyScheduleTime(`object`, "fri_close", week["friClose"])
        jsonifyScheduleTime(`object`, "sat_close", week["satClose"])

        val areaArr = JSONArray()
        for (area in areas)
            areaArr.put(area.toInt())
        `object`.put("area_ids", areaArr)

        val outputArr = JSONArray()
        for (output in outputs)
            outputArr.put(output.toInt())
        // Written as "output_ids" although extract reads outputs from "outputs".
        `object`.put("output_ids", outputArr)

        val doorArr = JSONArray()
        for (door in doors)
            doorArr.put(door.toInt())
        `object`.put("door_ids", doorArr)

        // When not temporary, the dates are sent as empty strings, not omitted.
        if (tempSchedule) {
            `object`.put("temp_sched", "Y")
            `object`.put("begin_date", TimeHelper.formatISOTime(tempScheduleBeginDate))
            `object`.put("end_date", TimeHelper.formatISOTime(tempScheduleEndDate))
        } else {
            `object`.put("temp_sched", "N")
            `object`.put("begin_date", "")
            `object`.put("end_date", "")
        }

        return `object`
    }

    init {
        // Uses whatever begin date the base class set, so a new schedule spans seven days by
        // default.
        tempScheduleEndDate = tempScheduleBeginDate.plusDays(7)
    }

    /**
     * Rewrites all fourteen week entries from the UiSchedule: enabled days get the start and end
     * times moved onto that weekday, and disabled days get a default ScheduleTime.
     */
    fun formatSchedule(u: UiSchedule) {

        // apply start and end times to the supplied enabled days
        if (u.endTime.isBeforeOrSame(u.startTime)) {
            // This flag is only ever set here, never cleared, so a true value already on u stays
            // true.
            u.endsNextDay = true
        }

        // Monday first, so days[i - 1] lines up with Joda's day numbers, where 1 is Monday and 7
        // is Sunday.
        val days = listOf(u.mondayEnabled, u.tuesdayEnabled, u.wednesdayEnabled, u.thursdayEnabled, u.fridayEnabled, u.saturdayEnabled, u.sundayEnabled)

        for (i in 1..7) {
            //// OPEN ////
            val openScheduleTime = Schedule.ScheduleTime(u.startTime)
            openScheduleTime.day = i
            // withDayOfWeek stays inside the same Monday-to-Sunday week.
            openScheduleTime.time = openScheduleTime.time.withDayOfWeek(openScheduleTime.day)
            // Moves a date past the 8th back one week, and a date on the 1st forward one week: for
            // example, the 12th becomes the 5th and the 1st becomes the 8th.
            if (openScheduleTime.time.dayOfMonth > 8) {
                openScheduleTime.time = openScheduleTime.time.minusWeeks(1)
            }
            if (openScheduleTime.time.dayOfMonth == 1) {
                openScheduleTime.time = openScheduleTime.time.plusWeeks(1)
            }
            week[ScheduleManager.dayPrefixes[i] + "Open"] = if (days[i - 1]) Schedule.ScheduleTime(openScheduleTime) else Schedule.ScheduleTime()

            //// CLOSE ////
            val closeScheduleTime = Schedule.ScheduleTime(u.endTime)
            // An overnight close falls on the next weekday, and Sunday's close wraps to 1, which
            // is Monday: i = 7 gives 8, and 8 % 7 = 1.
            closeScheduleTime.day = if (u.endsNextDay) (i + 1) else i
            closeScheduleTime.day = if (closeScheduleTime.day > 7) (closeScheduleTime.day % 7) else closeScheduleTime.day
            closeScheduleTime.time = closeScheduleTime.time.withDayOfWeek(closeScheduleTime.day)
            // The close uses a cutoff of 7 instead of the open's 8, so a close on the 8th also
            // moves back a week, to the 1st.
            if (closeScheduleTime.time.dayOfMonth > 7) {
                closeScheduleTime.time = closeScheduleTime.time.minusWeeks(1)
            }
            if (closeScheduleTime.time.dayOfMonth == 1) {
                closeScheduleTime.time = closeScheduleTime.time.plusWeeks(1)
            }
            week[ScheduleManager.dayPrefixes[i] + "Close"] = if (days[i - 1]) Schedule.ScheduleTime(closeScheduleTime) else Schedule.ScheduleTime()
        }

        tempSchedule = u.tempSchedule
        // Missing dates become the current time rather than keeping the earlier values.
        tempScheduleBeginDate = u.tempScheduleBeginDate ?: DateTime()
        tempScheduleEndDate = u.tempScheduleEndDate ?: DateTime()
        autoUnlockSuppress = u.autoUnlockSuppress
    }
}
