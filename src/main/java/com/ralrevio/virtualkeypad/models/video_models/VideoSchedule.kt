/*
 * Holds one schedule entry, a Day value with a start and an end time, which is filled from JSON at
 * construction and can be written back. The JSON uses 12-hour hours with an AM/PM flag, while the
 * fields keep 24-hour LocalTime values. extract and jsonify therefore convert in opposite
 * directions.
 */
package com.ralrevio.virtualkeypad.models.video_models

import com.ralrevio.virtualkeypad.models.Model
import org.joda.time.LocalTime
import org.json.JSONObject

class VideoSchedule(obj: JSONObject): Model() {
    var id: Int? = null
    var day = Day.Everyday
    var start = LocalTime()
    var end = LocalTime()

    init {
        extract(obj)
    }

    override fun extract(obj: JSONObject) {
        super.extract(obj)
        // getInt requires id to be present, even though the field is nullable.
        id = obj.getInt("id")
        // The day string must match a Day constant name exactly, case included, or valueOf throws.
        day = Day.valueOf(obj.getString("day"))
        // Convert 12-hour clock with AM/PM to 24-hour time
        start = LocalTime()
                .withHourOfDay(obj.getInt("start_hour") % 12)
                .withMinuteOfHour(obj.getInt("start_minute"))
                .plusHours(if (obj.getString("start_am_pm") == "PM") 12 else 0)
        // Worked values: 12 AM gives 12 % 12 = 0, so 00:00. 12 PM gives 0 + 12 = 12. 3 PM gives 3
        // + 12 = 15.
        end = LocalTime()
                .withHourOfDay(obj.getInt("end_hour") % 12)
                .withMinuteOfHour(obj.getInt("end_minute"))
                .plusHours(if (obj.getString("end_am_pm") == "PM") 12 else 0)

    }

    override fun jsonify(): JSONObject {
        return super.jsonify().apply {
            put("id", id)
            put("day", day.toString())
            // This reverses extract. Hours 0 and 12 both reduce to 0 and are sent as 12, and the
            // AM/PM flag comes from whether the 24-hour value is below 12. For example, 15:30 is
            // sent as 3, 30, PM.
            val startHour = start.hourOfDay % 12
            put("start_hour", if (startHour == 0) 12 else startHour)
            put("start_minute", start.minuteOfHour)
            put("start_am_pm", if (start.hourOfDay < 12) "AM" else "PM")
            val endHour = end.hourOfDay % 12
            put("end_hour", if (endHour == 0) 12 else endHour)
            put("end_minute", end.minuteOfHour)
            put("end_am_pm", if (end.hourOfDay >= 12) "PM" else "AM")
        }
    }

    enum class Day {
        Monday,
        Tuesday,
        Wednesday,
        Thursday,
        Friday,
        Saturday,
        Sunday,
        Weekday,
        Everyday,
    }
}
