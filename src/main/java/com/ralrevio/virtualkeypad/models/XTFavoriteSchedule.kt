/*
 * Models a favorite schedule that holds one begin time per weekday and no end times, kept in the
 * inherited week map under the keys sunATime through satATime. The constructor fills all seven
 * days with default times, so getBegin finds an entry for each day before any data arrives.
 * extract then replaces those entries from snake_case JSON keys, and jsonify writes them back
 * under the same keys. setBegin keeps every sunrise- or sunset-based day on one shared twilight
 * type and offset, while the display name comes from the favorite with the same number and
 * parceling carries the schedule as its JSON text.
 */
package com.ralrevio.virtualkeypad.models

import android.content.Context
import android.os.Parcel
import android.os.Parcelable

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.managers.FavoriteManager
import com.ralrevio.virtualkeypad.managers.ScheduleManager

import org.apache.commons.lang3.text.StrSubstitutor
import org.joda.time.DateTimeConstants
import org.json.JSONException
import org.json.JSONObject

class XTFavoriteSchedule : Schedule, Parcelable {

    override var number: Int = 0
        set(value) {
            field = value
        }

    /**
     * Resolved against the application context on every read, so it follows later changes to the
     * favorite list or string resources.
     */
    override val name: String
        get() {
            return getName(VirtualKeypadApplication.instance)
        }

    /**
     * No end times are kept, which matches getEnd and setEnd, both of which throw.
     */
    override val endType: Schedule.EndType
        get() {
            return Schedule.EndType.DISABLED
        }

    override val supportsTwilight: Boolean
        get() {
            return true
        }

    constructor() {
        week.put("sunATime", ScheduleTime(DateTimeConstants.SUNDAY))
        week.put("monATime", ScheduleTime(DateTimeConstants.MONDAY))
        week.put("tueATime", ScheduleTime(DateTimeConstants.TUESDAY))
        week.put("wedATime", ScheduleTime(DateTimeConstants.WEDNESDAY))
        week.put("thuATime", ScheduleTime(DateTimeConstants.THURSDAY))
        week.put("friATime", ScheduleTime(DateTimeConstants.FRIDAY))
        week.put("satATime", ScheduleTime(DateTimeConstants.SATURDAY))
    }

    /**
     * offset is a key of ScheduleManager.dayPrefixes, and the prefix plus ATime must name one of
     * the seven stored entries, otherwise getValue throws.
     */
    override fun getBegin(offset: Int): ScheduleTime {
        return week.getValue(ScheduleManager.dayPrefixes[offset] + "ATime")
    }

    override fun getEnd(offset: Int): ScheduleTime {
        throw UnsupportedOperationException()
    }

    override fun setBegin(offset: Int, scheduleTime: ScheduleTime) {
        week.put(ScheduleManager.dayPrefixes[offset] + "ATime", scheduleTime)
        // A twilight time spreads to every day whose begin is already sunrise or sunset, and
        // fixed-clock days stay as they are. For example, setting Monday to SUNSET with offset 30
        // while Tuesday is SUNRISE with offset -15 leaves both days at SUNSET, 30. The day just
        // stored is rewritten with its own values.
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
        throw UnsupportedOperationException()
    }

    @Throws(JSONException::class)
    override fun extract(`object`: JSONObject) {
        // Base fields are read first, and getInt throws JSONException if number is missing, which
        // leaves the week map unchanged.
        super.extract(`object`)
        number = `object`.getInt("number")

        // Each day is rebuilt from its snake_case key, overwriting the default entry made by the
        // constructor.
        week.put("sunATime", ScheduleTime(DateTimeConstants.SUNDAY, `object`, "sun_a_time"))
        week.put("monATime", ScheduleTime(DateTimeConstants.MONDAY, `object`, "mon_a_time"))
        week.put("tueATime", ScheduleTime(DateTimeConstants.TUESDAY, `object`, "tue_a_time"))
        week.put("wedATime", ScheduleTime(DateTimeConstants.WEDNESDAY, `object`, "wed_a_time"))
        week.put("thuATime", ScheduleTime(DateTimeConstants.THURSDAY, `object`, "thu_a_time"))
        week.put("friATime", ScheduleTime(DateTimeConstants.FRIDAY, `object`, "fri_a_time"))
        week.put("satATime", ScheduleTime(DateTimeConstants.SATURDAY, `object`, "sat_a_time"))
    }

    @Throws(JSONException::class)
    override fun jsonify(): JSONObject {
        val json = super.jsonify()
        json.put("number", number)

        // Map keys are camelCase while JSON keys are snake_case, and extract reads these same JSON
        // names.
        jsonifyScheduleTime(json, "sun_a_time", week["sunATime"])
        jsonifyScheduleTime(json, "mon_a_time", week["monATime"])
        jsonifyScheduleTime(json, "tue_a_time", week["tueATime"])
        jsonifyScheduleTime(json, "wed_a_time", week["wedATime"])
        jsonifyScheduleTime(json, "thu_a_time", week["thuATime"])
        jsonifyScheduleTime(json, "fri_a_time", week["friATime"])
        jsonifyScheduleTime(json, "sat_a_time", week["satATime"])

        return json
    }

    /**
     * With no favorite for number, the default_favorite string is filled through StrSubstitutor,
     * whose ${...} placeholders are replaced from config, so for number 4 a ${number} placeholder
     * becomes 4.
     */
    fun getName(c: Context): String {
        var name: String
        val favorite = FavoriteManager.findByNumber(number)
        if (favorite == null) {
            val template = c.getString(R.string.default_favorite)
            val config = HashMap<String, String>()
            config.put("number", number.toString())
            val strSubstitutor = StrSubstitutor(config)
            name = strSubstitutor.replace(template)
        } else {
            name = favorite.name
        }
        return name
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The whole schedule travels as one JSON string, and if jsonify throws, nothing is written.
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
        val CREATOR: Parcelable.Creator<XTFavoriteSchedule> = object : Parcelable.Creator<XTFavoriteSchedule> {
            override fun createFromParcel(`in`: Parcel): XTFavoriteSchedule {
                // Starting from the constructor's defaults means any day that extract did not
                // reach before a JSONException keeps its default time.
                val schedule = XTFavoriteSchedule()
                try {
                    schedule.extract(JSONObject(`in`.readString()))
                } catch (ignored: JSONException) {
                }

                return schedule
            }

            override fun newArray(size: Int): Array<XTFavoriteSchedule?> {
                return arrayOfNulls(size)
            }
        }
    }
}
