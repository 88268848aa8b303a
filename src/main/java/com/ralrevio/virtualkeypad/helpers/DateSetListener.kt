/*
 * Turns a DatePicker choice into a DateTime and resolves the deferred with it. Time of day and
 * zone come from defaultDate, or from the current instant when it is null, and only the date
 * fields are replaced.
 */
package com.ralrevio.virtualkeypad.helpers

import android.widget.DatePicker
import org.jdeferred.Deferred
import org.joda.time.DateTime

internal class DateSetListener(private val defaultDate: DateTime?, private val deferred: Deferred<DateTime, *, *>) : (DatePicker, Int, Int, Int) -> Unit {
    override fun invoke(view: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        // DatePicker months are zero-based
        val date = DateTime(defaultDate).withDate(year, monthOfYear + 1, dayOfMonth)
        deferred.resolve(date)
    }
}
