/*
 * Converts key schedules to and from a pair of start and end strings. Reading needs both strings
 * present; writing encodes the schedule's weekdays and times.
 */
package com.nortafen.sdk.residential.key.network

import com.nortafen.sdk.residential.error.InvalidScheduleException
import com.nortafen.sdk.residential.key.KeySchedule

/**
 * Returns null unless both strings are present, so a half-filled schedule reads as no schedule.
 */
fun adaptFromJson(jsonSchedule: JsonSchedule): KeySchedule? {
    if (jsonSchedule.start != null && jsonSchedule.end != null) {
        return KeySchedule.fromStartEndString(jsonSchedule.start, jsonSchedule.end)
    }
    return null
}

@Throws(InvalidScheduleException::class)
fun adaptToJson(schedule: KeySchedule?): JsonSchedule {
    if (null == schedule) {
        return JsonSchedule(null, null)
    }
    // Days are numbered Sunday 0 through Saturday 6 and added in that order.
    val daysOfWeek = arrayListOf<Int>()
    if (schedule.sunday()) {
        daysOfWeek.add(0)
    }
    if (schedule.monday()) {
        daysOfWeek.add(1)
    }
    if (schedule.tuesday()) {
        daysOfWeek.add(2)
    }
    if (schedule.wednesday()) {
        daysOfWeek.add(3)
    }
    if (schedule.thursday()) {
        daysOfWeek.add(4)
    }
    if (schedule.friday()) {
        daysOfWeek.add(5)
    }
    if (schedule.saturday()) {
        daysOfWeek.add(6)
    }
    if (daysOfWeek.size <= 0) throw InvalidScheduleException()
    val dayOfWeekSegment = daysOfWeek.toTypedArray().joinToString(separator = "|")
    // For example, Monday and Wednesday starting at 9:30 give "30 9 * * 1|3 *"; the end string
    // uses the same day segment.
    val startString: String =
        "${schedule.startMinute()} ${schedule.startHour()} * * $dayOfWeekSegment *"
    val endString: String = "${schedule.endMinute()} ${schedule.endHour()} * * $dayOfWeekSegment *"
    return JsonSchedule(startString, endString)
}
