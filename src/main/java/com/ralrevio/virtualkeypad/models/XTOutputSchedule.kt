/*
 * Models an output schedule with an on time and an off time for each weekday, kept in the
 * inherited week map as fourteen entries, sunOn through satOn and sunOff through satOff. The
 * constructor fills every entry with a default so the getters find each key before data is loaded.
 * extract overwrites those entries from snake_case JSON keys, and jsonify writes the same keys
 * back. setBegin and setEnd each keep twilight-based times on one shared type and offset, with on
 * and off times tracked separately, while the name comes from the current control system's tracked
 * output with the same number.
 */
package com.ralrevio.virtualkeypad.models

import android.content.Context
import android.os.Parcel
import android.os.Parcelable

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.ScheduleManager

import org.apache.commons.lang3.text.StrSubstitutor
import org.joda.time.DateTimeConstants
import org.json.JSONException
import org.json.JSONObject

class XTOutputSchedule : Schedule, Parcelable {

    override var number: Int = 0

    /**
     * Resolved on every read, so renaming the tracked output or switching the current system
     * changes it.
     */
    override val name: String
        get() = getName(VirtualKeypadApplication.instance)

    /**
     * Reports SAME_DAY rather than DISABLED, because this class does keep off times that getEnd
     * and setEnd read and write.
     */
    override val endType: Schedule.EndType
        get() = Schedule.EndType.SAME_DAY

    override val supportsTwilight: Boolean
        get() = true

    constructor() {
        week.put("sunOn", ScheduleTime(DateTimeConstants.SUNDAY))
        week.put("monOn", ScheduleTime(DateTimeConstants.MONDAY))
        week.put("tueOn", ScheduleTime(DateTimeConstants.TUESDAY))
        week.put("wedOn", ScheduleTime(DateTimeConstants.WEDNESDAY))
        week.put("thuOn", ScheduleTime(DateTimeConstants.THURSDAY))
        week.put("friOn", ScheduleTime(DateTimeConstants.FRIDAY))
        week.put("satOn", ScheduleTime(DateTimeConstants.SATURDAY))
        week.put("sunOff", ScheduleTime(DateTimeConstants.SUNDAY))
        week.put("monOff", ScheduleTime(DateTimeConstants.MONDAY))
        week.put("tueOff", ScheduleTime(DateTimeConstants.TUESDAY))
        week.put("wedOff", ScheduleTime(DateTimeConstants.WEDNESDAY))
        week.put("thuOff", ScheduleTime(DateTimeConstants.THURSDAY))
        week.put("friOff", ScheduleTime(DateTimeConstants.FRIDAY))
        week.put("satOff", ScheduleTime(DateTimeConstants.SATURDAY))
    }

    /**
     * getValue on dayPrefixes throws NoSuchElementException for an offset that is not one of its
     * keys, before the week lookup happens.
     */
    override fun getBegin(offset: Int): ScheduleTime {
        return week.getValue(ScheduleManager.dayPrefixes.getValue(offset) + "On")
    }

    /**
     * Reads the Off entry for the same day prefix whose On entry getBegin returns.
     */
    override fun getEnd(offset: Int): ScheduleTime {
        return week.getValue(ScheduleManager.dayPrefixes.getValue(offset) + "Off")
    }

    override fun setBegin(offset: Int, scheduleTime: ScheduleTime) {
        week.put(ScheduleManager.dayPrefixes.getValue(offset) + "On", scheduleTime)
        // When the new on time is sunrise or sunset, every on time already based on twilight takes
        // its type and offset. For example, setting Monday on to SUNSET with offset 30 turns a
        // Wednesday on time of SUNRISE with offset -15 into SUNSET, 30, while clock-based days
        // keep their times.
        if (scheduleTime.type === TimeType.SUNRISE || scheduleTime.type === TimeType.SUNSET) {
            for (o in ScheduleManager.dayPrefixes.keys) {
                if (getBegin(o).type === TimeType.SUNSET || getBegin(o).type === TimeType.SUNRISE) {
                    getBegin(o).type = scheduleTime.type
                    getBegin(o).offset = scheduleTime.offset
                }
            }
        }
    }

    override fun setEnd(offset: Int, scheduleTime: ScheduleTime) {
        week.put(ScheduleManager.dayPrefixes.getValue(offset) + "Off", scheduleTime)
        // This is the same spreading as in setBegin but applied only to off times, so on and off
        // twilight settings stay independent. Setting Friday off to SUNRISE with offset 10
        // retargets the other twilight off times and leaves twilight on times untouched.
        if (scheduleTime.type === TimeType.SUNRISE || scheduleTime.type === TimeType.SUNSET) {
            for (o in ScheduleManager.dayPrefixes.keys) {
                if (getEnd(o).type === TimeType.SUNSET || getEnd(o).type === TimeType.SUNRISE) {
                    getEnd(o).type = scheduleTime.type
                    getEnd(o).offset = scheduleTime.offset
                }
            }
        }
    }

    @Throws(JSONException::class)
    override fun extract(`object`: JSONObject) {
        super.extract(`object`)
        // getInt throws JSONException when number is missing, and that happens before any week
        // entry is replaced.
        number = `object`.getInt("number")

        // On times are rebuilt first from the *_on keys, and each one overwrites the default made
        // by the constructor.
        week.put("sunOn", ScheduleTime(DateTimeConstants.SUNDAY, `object`, "sun_on"))
        week.put("monOn", ScheduleTime(DateTimeConstants.MONDAY, `object`, "mon_on"))
        week.put("tueOn", ScheduleTime(DateTimeConstants.TUESDAY, `object`, "tue_on"))
        week.put("wedOn", ScheduleTime(DateTimeConstants.WEDNESDAY, `object`, "wed_on"))
        week.put("thuOn", ScheduleTime(DateTimeConstants.THURSDAY, `object`, "thu_on"))
        week.put("friOn", ScheduleTime(DateTimeConstants.FRIDAY, `object`, "fri_on"))
        week.put("satOn", ScheduleTime(DateTimeConstants.SATURDAY, `object`, "sat_on"))

        // Off times are rebuilt from the matching *_off keys, so one JSON object carries both
        // halves of each day.
        week.put("sunOff", ScheduleTime(DateTimeConstants.SUNDAY, `object`, "sun_off"))
        week.put("monOff", ScheduleTime(DateTimeConstants.MONDAY, `object`, "mon_off"))
        week.put("tueOff", ScheduleTime(DateTimeConstants.TUESDAY, `object`, "tue_off"))
        week.put("wedOff", ScheduleTime(DateTimeConstants.WEDNESDAY, `object`, "wed_off"))
        week.put("thuOff", ScheduleTime(DateTimeConstants.THURSDAY, `object`, "thu_off"))
        week.put("friOff", ScheduleTime(DateTimeConstants.FRIDAY, `object`, "fri_off"))
        week.put("satOff", ScheduleTime(DateTimeConstants.SATURDAY, `object`, "sat_off"))
    }

    @Throws(JSONException::class)
    override fun jsonify(): JSONObject {
        val json = super.jsonify()
        json.put("number", number)

        // Written under the same snake_case keys that extract reads, so a jsonify then extract
        // round trip maps each time back to its camelCase entry.
        jsonifyScheduleTime(json, "sun_on", week["sunOn"])
        jsonifyScheduleTime(json, "mon_on", week["monOn"])
        jsonifyScheduleTime(json, "tue_on", week["tueOn"])
        jsonifyScheduleTime(json, "wed_on", week["wedOn"])
        jsonifyScheduleTime(json, "thu_on", week["thuOn"])
        jsonifyScheduleTime(json, "fri_on", week["friOn"])
        jsonifyScheduleTime(json, "sat_on", week["satOn"])

        jsonifyScheduleTime(json, "sun_off", week["sunOff"])
        jsonifyScheduleTime(json, "mon_off", week["monOff"])
        jsonifyScheduleTime(json, "tue_off", week["tueOff"])
        jsonifyScheduleTime(json, "wed_off", week["wedOff"])
        jsonifyScheduleTime(json, "thu_off", week["thuOff"])
        jsonifyScheduleTime(json, "fri_off", week["friOff"])
        jsonifyScheduleTime(json, "sat_off", week["satOff"])

        return json
    }

    fun getName(c: Context): String {
        var name: String
        // The !! throws NullPointerException when no control system is current, so reading name
        // needs a selected system.
        val currentSystem = ControlSystemsManager.currentSystem!!
        // Outputs are looked up by this schedule's number. When none is tracked, the
        // default_output template has ${number} replaced, so output 12 puts 12 in that
        // placeholder.
        val output = currentSystem.panel.trackedOutputs.get(number)
        if (output == null) {
            val template = c.getString(R.string.default_output)
            val config = HashMap<String, String>()
            config.put("number", number.toString())
            val strSubstitutor = StrSubstitutor(config)
            name = strSubstitutor.replace(template)
        } else {
            name = output.name
        }
        return name
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The schedule is parceled as a single JSON string, and nothing is written if jsonify throws.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        try {
            out.writeString(this.jsonify().toString())
        } catch (ignored: JSONException) {
        }

    }

    companion object {

        // parcelable
        @JvmField
        val CREATOR: Parcelable.Creator<XTOutputSchedule> = object : Parcelable.Creator<XTOutputSchedule> {
            override fun createFromParcel(`in`: Parcel): XTOutputSchedule {
                // The instance starts with the constructor's defaults, so any entry that extract
                // did not reach before a JSONException keeps its default.
                val schedule = XTOutputSchedule()
                try {
                    schedule.extract(JSONObject(`in`.readString()))
                } catch (ignored: JSONException) {
                }

                return schedule
            }

            override fun newArray(size: Int): Array<XTOutputSchedule?> {
                return arrayOfNulls(size)
            }
        }
    }
}
