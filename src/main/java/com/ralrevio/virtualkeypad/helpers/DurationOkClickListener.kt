/*
 * Reads the hour and minute pickers, resolves the deferred with their total as Minutes, then
 * dismisses, resolving first so a pending check on dismiss leaves it alone.
 */
package com.ralrevio.virtualkeypad.helpers

import android.app.Dialog
import android.view.View
import android.widget.NumberPicker
import org.jdeferred.Deferred
import org.joda.time.Hours
import org.joda.time.Minutes

internal class DurationOkClickListener(private val hourPicker: NumberPicker?, private val minutePicker: NumberPicker?,
                                       private val d: Deferred<Minutes, *, *>, private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View) {
        val hours = Hours.hours(hourPicker!!.value)
        val mins = Minutes.minutes(minutePicker!!.value)
        // Hours become standard minutes before adding, so 2 hours and 15 minutes give 135 minutes.
        d.resolve(hours.toStandardMinutes().plus(mins))
        dialog.dismiss()
    }
}
