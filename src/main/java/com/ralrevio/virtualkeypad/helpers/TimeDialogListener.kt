/*
 * Turns the hour and minute chosen in a time picker into a Joda LocalTime and resolves the given
 * deferred with it.
 */
package com.ralrevio.virtualkeypad.helpers

import android.widget.TimePicker
import org.jdeferred.Deferred
import org.joda.time.LocalTime

internal class TimeDialogListener(
    private val deferred: Deferred<LocalTime, *, *>
) :
    (TimePicker, Int, Int) -> Unit {
    override fun invoke(view: TimePicker, hour: Int, minute: Int) {
        deferred.resolve(LocalTime(hour, minute))
    }
}
