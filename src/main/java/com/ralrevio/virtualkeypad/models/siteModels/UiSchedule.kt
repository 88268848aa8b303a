/*
 * Holds one weekly schedule in a form the UI can edit. A single start and end time is shared by
 * seven day flags, alongside a temporary-schedule date range, an auto-unlock suppression flag and
 * a delete mark. An instance can be created with defaults, copied from another instance, or
 * derived from a SiteSchedule's per-day open and close entries. isEqual compares every field
 * except doDelete.
 */
package com.ralrevio.virtualkeypad.models.siteModels

import com.ralrevio.virtualkeypad.models.Model
import com.ralrevio.virtualkeypad.models.Schedule

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

class UiSchedule : Model {
    /**
     * Property initializers run in declaration order, so these two defaults must stay above
     * startTime and endTime, which read them. Both use the same fixed UTC date, 08:00 here and
     * 17:00 below, so only the time of day differs.
     */
    val DEFAULT_START = DateTime(DateTimeZone.UTC)
        .withTime(8, 0, 0, 0)
        .withYear(2000)
        .withMonthOfYear(1)
        .withDayOfMonth(3)
    val DEFAULT_END = DateTime(DateTimeZone.UTC)
        .withTime(17, 0, 0, 0)
        .withYear(2000)
        .withMonthOfYear(1)
        .withDayOfMonth(3)
    var startTime: Schedule.ScheduleTime = Schedule.ScheduleTime(DEFAULT_START)
    var endTime: Schedule.ScheduleTime = Schedule.ScheduleTime(DEFAULT_END)
    var sundayEnabled = false
    var mondayEnabled = false
    var tuesdayEnabled = false
    var wednesdayEnabled = false
    var thursdayEnabled = false
    var fridayEnabled = false
    var saturdayEnabled = false
    var tempSchedule: Boolean = false
    /**
     * These defaults span seven days from the moment of construction. Both the copy constructor
     * and the SiteSchedule constructor overwrite them.
     */
    var tempScheduleBeginDate: DateTime? = DateTime.now()
    var tempScheduleEndDate: DateTime? = DateTime.now().plusDays(7)
    var autoUnlockSuppress = false
    var endsNextDay = false
    var doDelete = false

    constructor()

    /**
     * New ScheduleTime objects are built, so editing the copy's times does not touch the source's.
     * The Joda DateTime dates are immutable, so sharing them is harmless.
     */
    constructor(other: UiSchedule) {
        sundayEnabled = other.sundayEnabled
        mondayEnabled = other.mondayEnabled
        tuesdayEnabled = other.tuesdayEnabled
        wednesdayEnabled = other.wednesdayEnabled
        thursdayEnabled = other.thursdayEnabled
        fridayEnabled = other.fridayEnabled
        saturdayEnabled = other.saturdayEnabled
        endsNextDay = other.endsNextDay
        startTime = Schedule.ScheduleTime(other.startTime)
        endTime = Schedule.ScheduleTime(other.endTime)
        doDelete = other.doDelete
        tempSchedule = other.tempSchedule
        tempScheduleBeginDate = other.tempScheduleBeginDate
        tempScheduleEndDate = other.tempScheduleEndDate
        autoUnlockSuppress = other.autoUnlockSuppress
    }

    /**
     * A day counts as enabled only when its open entry exists and has type TIME. A missing key
     * gives a null type, which leaves that day false.
     */
    constructor(siteSchedule: SiteSchedule) {
        sundayEnabled = siteSchedule.week["sunOpen"]?.type == Schedule.TimeType.TIME
        mondayEnabled = siteSchedule.week["monOpen"]?.type == Schedule.TimeType.TIME
        tuesdayEnabled = siteSchedule.week["tueOpen"]?.type == Schedule.TimeType.TIME
        wednesdayEnabled = siteSchedule.week["wedOpen"]?.type == Schedule.TimeType.TIME
        thursdayEnabled = siteSchedule.week["thuOpen"]?.type == Schedule.TimeType.TIME
        fridayEnabled = siteSchedule.week["friOpen"]?.type == Schedule.TimeType.TIME
        saturdayEnabled = siteSchedule.week["satOpen"]?.type == Schedule.TimeType.TIME
        tempSchedule = siteSchedule.tempSchedule
        tempScheduleBeginDate = siteSchedule.tempScheduleBeginDate
        tempScheduleEndDate = siteSchedule.tempScheduleEndDate
        autoUnlockSuppress = siteSchedule.autoUnlockSuppress
        val openTimes = listOf(
            siteSchedule.week["sunOpen"],
            siteSchedule.week["monOpen"],
            siteSchedule.week["tueOpen"],
            siteSchedule.week["wedOpen"],
            siteSchedule.week["thuOpen"],
            siteSchedule.week["friOpen"],
            siteSchedule.week["satOpen"]
        )
        val closeTimes = listOf(
            siteSchedule.week["sunClose"],
            siteSchedule.week["monClose"],
            siteSchedule.week["tueClose"],
            siteSchedule.week["wedClose"],
            siteSchedule.week["thuClose"],
            siteSchedule.week["friClose"],
            siteSchedule.week["satClose"]
        )
        // Take the open and close times of the first day that has a set time
        val firstSetIndex = openTimes.indexOfFirst { it?.type == Schedule.TimeType.TIME }
        // The times come only from the first day that has a set time, so times that differ between
        // days collapse to one pair. For example, if only tueOpen is TIME, the index is 2 and the
        // tueOpen/tueClose entries are used. If no day has a set time, both times fall back to
        // ScheduleTime() defaults.
        startTime = if (firstSetIndex != -1) Schedule.ScheduleTime(openTimes[firstSetIndex]) else Schedule.ScheduleTime()
        endTime = if (firstSetIndex != -1) Schedule.ScheduleTime(closeTimes[firstSetIndex]) else Schedule.ScheduleTime()
        // This is true when the close entry's day differs from the open entry's day.
        endsNextDay = endTime.day != startTime.day
    }

    /**
     * Times are compared by their time values rather than by object identity, so a copied schedule
     * with no edits compares equal.
     */
    fun isEqual(other: UiSchedule): Boolean {
        return sundayEnabled == other.sundayEnabled
            && mondayEnabled == other.mondayEnabled
            && tuesdayEnabled == other.tuesdayEnabled
            && wednesdayEnabled == other.wednesdayEnabled
            && thursdayEnabled == other.thursdayEnabled
            && fridayEnabled == other.fridayEnabled
            && saturdayEnabled == other.saturdayEnabled
            && endsNextDay == other.endsNextDay
            && startTime.time == other.startTime.time
            && endTime.time == other.endTime.time
            && tempSchedule == other.tempSchedule
            && tempScheduleBeginDate == other.tempScheduleBeginDate
            && tempScheduleEndDate == other.tempScheduleEndDate
            && autoUnlockSuppress == other.autoUnlockSuppress
    }
}
