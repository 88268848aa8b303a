/*
 * Models an arming schedule as fourteen ScheduleTime entries in the inherited week map, one open
 * and one close per weekday, with keys such as "sunOpen" and "sunClose". getBegin, getEnd,
 * setBegin and setEnd turn a day offset into a key prefix through ScheduleManager.dayPrefixes.
 * extract and jsonify map each key to a snake-case JSON field such as "sun_open". Parceling goes
 * through the same JSON: writeToParcel stores the jsonify string, and CREATOR rebuilds the
 * schedule with extract.
 */
package com.ralrevio.virtualkeypad.models

import android.os.Parcel
import android.os.Parcelable
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.managers.ScheduleManager
import java.util.Calendar
import org.joda.time.DateTimeConstants
import org.json.JSONException
import org.json.JSONObject

class XTArmingSchedule() : Schedule(), Parcelable {
    override val supportsTwilight = false
    override var number = -1
    override var name = ""
    override val endType = EndType.ANY_DAY

    init {
        // Each open entry is built with the Calendar constant of the day before its key, so
        // sunOpen gets SATURDAY and monOpen gets SUNDAY; extract uses the same pairing. Close
        // entries get no day.
        week["sunOpen"] = ScheduleTime(Calendar.SATURDAY)
        week["monOpen"] = ScheduleTime(Calendar.SUNDAY)
        week["tueOpen"] = ScheduleTime(Calendar.MONDAY)
        week["wedOpen"] = ScheduleTime(Calendar.TUESDAY)
        week["thuOpen"] = ScheduleTime(Calendar.WEDNESDAY)
        week["friOpen"] = ScheduleTime(Calendar.THURSDAY)
        week["satOpen"] = ScheduleTime(Calendar.FRIDAY)
        week["sunClose"] = ScheduleTime()
        week["monClose"] = ScheduleTime()
        week["tueClose"] = ScheduleTime()
        week["wedClose"] = ScheduleTime()
        week["thuClose"] = ScheduleTime()
        week["friClose"] = ScheduleTime()
        week["satClose"] = ScheduleTime()
    }

    override fun getBegin(offset: Int): ScheduleTime {
        // getValue throws NoSuchElementException when offset is not a key of dayPrefixes. The same
        // happens in getEnd, setBegin and setEnd.
        val prefix = ScheduleManager.dayPrefixes.getValue(offset)
        return week.getValue(prefix + "Open")
    }

    override fun getEnd(offset: Int): ScheduleTime {
        val prefix = ScheduleManager.dayPrefixes.getValue(offset)
        return week.getValue(prefix + "Close")
    }

    override fun setBegin(offset: Int, scheduleTime: ScheduleTime) {
        // A Sunday or Monday time whose day of month is 7 or more moves back one week. Day 9 gives
        // 9 / 7 = 1 and becomes day 2, and day 6 gives 0 and stays. Day 14 becomes 7, since only
        // one week is taken off. The caller's ScheduleTime is itself changed and then stored.
        if ((scheduleTime.time.dayOfWeek == DateTimeConstants.SUNDAY ||
                        scheduleTime.time.dayOfWeek == DateTimeConstants.MONDAY) &&
                scheduleTime.time.dayOfMonth / 7 > 0) {
            scheduleTime.time = scheduleTime.time.minusWeeks(1)
        }
        val prefix = ScheduleManager.dayPrefixes.getValue(offset)
        week[prefix + "Open"] = scheduleTime
    }

    override fun setEnd(offset: Int, scheduleTime: ScheduleTime) {
        // Applies the same Sunday/Monday one-week shift as setBegin before storing the close time.
        if ((scheduleTime.time.dayOfWeek == DateTimeConstants.SUNDAY ||
                        scheduleTime.time.dayOfWeek == DateTimeConstants.MONDAY) &&
                scheduleTime.time.dayOfMonth / 7 > 0) {
            scheduleTime.time = scheduleTime.time.minusWeeks(1)
        }
        val prefix = ScheduleManager.dayPrefixes.getValue(offset)
        week[prefix + "Close"] = scheduleTime
    }

    @Throws(JSONException::class)
    override fun extract(`object`: JSONObject) {
        super.extract(`object`)
        // The name is always the localized resource string, whatever the JSON holds.
        name = VirtualKeypadApplication.instance.resources.getString(R.string.arming_schedule)
        // Every entry is replaced by one read from its JSON key, using the same shifted Calendar
        // days as init.
        week["sunOpen"] = ScheduleTime(Calendar.SATURDAY, `object`, "sun_open")
        week["monOpen"] = ScheduleTime(Calendar.SUNDAY, `object`, "mon_open")
        week["tueOpen"] = ScheduleTime(Calendar.MONDAY, `object`, "tue_open")
        week["wedOpen"] = ScheduleTime(Calendar.TUESDAY, `object`, "wed_open")
        week["thuOpen"] = ScheduleTime(Calendar.WEDNESDAY, `object`, "thu_open")
        week["friOpen"] = ScheduleTime(Calendar.THURSDAY, `object`, "fri_open")
        week["satOpen"] = ScheduleTime(Calendar.FRIDAY, `object`, "sat_open")
        week["sunClose"] = ScheduleTime(`object`, "sun_close")
        week["monClose"] = ScheduleTime(`object`, "mon_close")
        week["tueClose"] = ScheduleTime(`object`, "tue_close")
        week["wedClose"] = ScheduleTime(`object`, "wed_close")
        week["thuClose"] = ScheduleTime(`object`, "thu_close")
        week["friClose"] = ScheduleTime(`object`, "fri_close")
        week["satClose"] = ScheduleTime(`object`, "sat_close")
    }

    @Throws(JSONException::class)
    override fun jsonify(): JSONObject {
        val object1 = super.jsonify()
        // The !! lookups rely on init and extract each filling all fourteen keys.
        jsonifyScheduleTime(object1, "sun_open", week["sunOpen"]!!)
        jsonifyScheduleTime(object1, "mon_open", week["monOpen"]!!)
        jsonifyScheduleTime(object1, "tue_open", week["tueOpen"]!!)
        jsonifyScheduleTime(object1, "wed_open", week["wedOpen"]!!)
        jsonifyScheduleTime(object1, "thu_open", week["thuOpen"]!!)
        jsonifyScheduleTime(object1, "fri_open", week["friOpen"]!!)
        jsonifyScheduleTime(object1, "sat_open", week["satOpen"]!!)
        jsonifyScheduleTime(object1, "sun_close", week["sunClose"]!!)
        jsonifyScheduleTime(object1, "mon_close", week["monClose"]!!)
        jsonifyScheduleTime(object1, "tue_close", week["tueClose"]!!)
        jsonifyScheduleTime(object1, "wed_close", week["wedClose"]!!)
        jsonifyScheduleTime(object1, "thu_close", week["thuClose"]!!)
        jsonifyScheduleTime(object1, "fri_close", week["friClose"]!!)
        jsonifyScheduleTime(object1, "sat_close", week["satClose"]!!)
        return object1
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        try {
            // If jsonify throws JSONException, nothing is written to the parcel.
            out.writeString(jsonify().toString())
        } catch (e: JSONException) {
            // do nothing
        }

    }

    override fun describeContents(): Int {
        // Returns 0 because no file descriptors are written.
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<XTArmingSchedule> = object : Parcelable.Creator<XTArmingSchedule> {
            override fun createFromParcel(`in`: Parcel): XTArmingSchedule {
                val schedule = XTArmingSchedule()
                try {
                    // On a JSONException the schedule keeps its init defaults, plus whatever
                    // extract had set before it failed.
                    schedule.extract(JSONObject(`in`.readString()))
                } catch (e: JSONException) {
                    // do nothing
                }

                return schedule
            }

            override fun newArray(size: Int): Array<XTArmingSchedule?> {
                // Fills the array with fresh default schedules rather than nulls.
                return Array<XTArmingSchedule?>(size) { XTArmingSchedule() }
            }
        }
    }
}
