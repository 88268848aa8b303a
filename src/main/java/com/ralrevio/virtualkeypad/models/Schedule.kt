/*
 * Models a schedule whose begin and end points are ScheduleTime values: a fixed clock time, a
 * sunrise or sunset with a minute offset, or unset. ScheduleTime.extract reads one point from JSON
 * under a key prefix, and jsonifyScheduleTime writes it back under the same keys, so both must
 * agree on key names. Fixed times sit in the week of DEFAULT_DATE, so only the weekday and clock
 * time carry meaning.
 */
package com.ralrevio.virtualkeypad.models

import com.ralrevio.virtualkeypad.helpers.TimeHelper
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.json.JSONObject

abstract class Schedule : V1Model() {
    abstract var number: Int

    abstract fun getBegin(day: Int): ScheduleTime

    abstract fun getEnd(day: Int): ScheduleTime

    abstract fun setBegin(day: Int, time: ScheduleTime)

    abstract fun setEnd(day: Int, time: ScheduleTime)

    abstract val endType: EndType

    abstract val supportsTwilight: Boolean

    abstract val name: String

    val week: MutableMap<String, ScheduleTime> = HashMap()

    enum class TimeType {
        SUNRISE,
        SUNSET,
        TIME,
        UNSET,
    }

    enum class EndType {
        DISABLED,
        SAME_DAY,
        ANY_DAY,
    }

    /**
     * One schedule point; day holds a Joda day-of-week from 1 to 7 or UNSET, and offset matters
     * only for sunrise and sunset.
     */
    class ScheduleTime {
        var type = TimeType.UNSET
        var time = DEFAULT_DATE
        var offset = 0
        var day: Int = UNSET

        constructor()

        constructor(time: DateTime) {
            type = TimeType.TIME
            this.time = time
        }

        constructor(startTime: ScheduleTime?) {
            type = startTime?.type ?: TimeType.UNSET
            time = startTime?.time ?: DEFAULT_DATE
            offset = startTime?.offset ?: 0
            day = startTime?.day ?: UNSET
        }

        constructor(o: JSONObject, prefix: String) {
            extract(o, prefix)
        }

        /**
         * day must be a valid Joda day-of-week or withDayOfWeek throws; DEFAULT_DATE is a Monday,
         * so day 5 gives 7 January 2000 at midnight UTC.
         */
        constructor(day: Int) {
            this.day = day
            time = time.withDayOfWeek(day)
        }

        /**
         * extract may overwrite day, but time is then moved to the given day, so a stored Monday
         * 08:30 read with day 3 keeps day 1 while time becomes Wednesday 08:30.
         */
        constructor(day: Int, o: JSONObject, prefix: String) {
            this.day = day
            extract(o, prefix)
            time = time.withDayOfWeek(day)
        }

        fun extract(
            o: JSONObject,
            prefix: String,
        ) {
            val useTwilightScheduling =
                prefix + "_use_twilight_scheduling"
            // Twilight points leave time and day as they were; the period is sunrise only for that
            // exact lowercase string, and any other value becomes sunset.
            if (o.optBoolean(useTwilightScheduling, false)) {
                type =
                    if (o.getString(prefix + "_twilight_period") == "sunrise") {
                        TimeType.SUNRISE
                    } else {
                        TimeType.SUNSET
                    }
                offset = o.getInt(prefix + "_twilight_offset")
            } else {
                time =
                    TimeHelper.parseDateTime(o.getString(prefix)) ?: DEFAULT_DATE
                // An empty string marks an unset point, so day and type fall back to UNSET, and
                // time takes DEFAULT_DATE when parsing yields null.
                day =
                    if (o.getString(prefix)
                            .isEmpty()
                    ) {
                        UNSET
                    } else {
                        time.dayOfWeek
                    }
                type =
                    if (o.getString(prefix)
                            .isEmpty()
                    ) {
                        TimeType.UNSET
                    } else {
                        TimeType.TIME
                    }
            }
        }

        /**
         * Resets the point to unset but keeps the date part of time, moving only its clock to
         * midnight.
         */
        fun clear() {
            day = UNSET
            type = TimeType.UNSET
            time = time.withTimeAtStartOfDay()
            offset = 0
        }

        /**
         * Fixed times match on minute of day alone, so Monday 08:30 equals Friday 08:30; twilight
         * points match on offset, and two unset points always match.
         */
        fun compare(time: ScheduleTime?): Boolean {
            if (time == null) {
                return false
            }

            if (time.type != type) {
                return false
            }

            if (type == TimeType.TIME) {
                return this.time.minuteOfDay == time.time.minuteOfDay
            } else if (type == TimeType.UNSET) {
                return true
            } else if (type == TimeType.SUNSET) {
                return time.offset == offset
            } else if (type == TimeType.SUNRISE) {
                return time.offset == offset
            }

            return false
        }

        fun isBeforeOrSame(time: ScheduleTime?): Boolean {
            if (time == null) {
                return false
            }

            // Sunrise and sunset times have no fixed clock time to compare.
            if (type == TimeType.SUNRISE || type == TimeType.SUNSET) {
                return false
            }

            if (time.type != type) {
                return false
            }

            // Moving both to the first of the month leaves clock time to decide; equal times give
            // true.
            return (
                !this.time.withDayOfMonth(1)
                    .isAfter(time.time.withDayOfMonth(1))
            )
        }
    }

    companion object {
        internal var UNSET = 100
            private set
        /**
         * Midnight UTC on 3 January 2000, a Monday; the current date is only a starting point,
         * since year, month and day are all replaced.
         */
        val DEFAULT_DATE = DateTime(DateTimeZone.UTC)
            .withTimeAtStartOfDay()
            .withYear(2000)
            .withMonthOfYear(1)
            .withDayOfMonth(3)
    }

    override fun match(term: String): Boolean {
        return name.contains(term, ignoreCase = true)
    }

    fun jsonifyScheduleTime(
        o: JSONObject,
        prefix: String,
        time: ScheduleTime?,
    ) {
        // A null point writes only the bare key. The twilight flag is written for fixed times only
        // when supportsTwilight, but always for twilight and unset points. The period uses the
        // lowercase enum name, so extract can read it back.
        if (time == null) {
            o.put(prefix, "")
        } else if (time.type == TimeType.TIME) {
            if (supportsTwilight) {
                o.put(prefix + "_use_twilight_scheduling", false)
            }
            o.put(prefix, TimeHelper.formatISOTime(time.time))
        } else if (time.type == TimeType.SUNSET || time.type == TimeType.SUNRISE) {
            o.put(prefix + "_use_twilight_scheduling", true)
            o.put(
                prefix + "_twilight_period",
                time.type.name.lowercase(),
            )
            o.put(prefix + "_twilight_offset", time.offset)
        } else {
            o.put(prefix + "_use_twilight_scheduling", false)
            o.put(prefix, "")
        }
    }
}
