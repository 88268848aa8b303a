/*
 * Adapts a Kotlin lambda to a DatePickerDialog date-set listener, forwarding year, month and day
 * unchanged.
 */
package com.ralrevio.virtualkeypad.helpers

import android.app.DatePickerDialog
import android.widget.DatePicker

internal class DatePickerListener(private val function:(DatePicker, Int,Int,Int) -> Unit) : DatePickerDialog.OnDateSetListener {
    override fun onDateSet(p0: DatePicker?, p1: Int, p2: Int, p3: Int) {
        // A null picker throws here.
        function(p0!!, p1, p2, p3)
    }
}
