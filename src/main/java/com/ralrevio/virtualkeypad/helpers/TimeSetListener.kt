/*
 * Places the picked hour and minute onto a copy of the default date-time and resolves the deferred
 * with the result.
 */
package com.ralrevio.virtualkeypad.helpers

import android.widget.TimePicker

import org.jdeferred.Deferred
import org.joda.time.DateTime

internal class TimeSetListener(private val defaultDateTime:DateTime, private val d:Deferred<DateTime, *, *>) : (TimePicker, Int, Int) -> Unit {
    override fun invoke(p0: TimePicker, p1: Int, p2: Int) {
        // Only hour and minute change; date, seconds and millis come from the default, so picking
        // 14:05 against 09:30:45 gives 14:05:45 on the same date.
        val newDateTime = DateTime(defaultDateTime)
            .withTime(p1, p2, defaultDateTime.secondOfMinute,
                defaultDateTime.millisOfSecond)

        d.resolve(newDateTime)
    }
}
