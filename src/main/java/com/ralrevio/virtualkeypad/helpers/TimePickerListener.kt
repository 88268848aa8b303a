/*
 * Adapts a lambda to a TimePickerDialog time-set listener, forwarding hour of day and minute.
 */
package com.ralrevio.virtualkeypad.helpers

import android.app.TimePickerDialog
import android.widget.TimePicker

internal class TimePickerListener(private val function:(TimePicker, Int,Int) -> Unit) : TimePickerDialog.OnTimeSetListener {
    override fun onTimeSet(p0: TimePicker?, p1: Int, p2: Int) {
        // A null picker throws here.
        function(p0!!, p1, p2)
    }
}
