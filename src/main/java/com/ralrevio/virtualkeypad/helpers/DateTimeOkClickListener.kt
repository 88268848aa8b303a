/*
 * Builds the chosen moment from the day picker and time picker, resolves the deferred, then
 * dismisses; resolving first keeps a pending-guarded dismiss handler from rejecting it.
 */
package com.ralrevio.virtualkeypad.helpers

import android.app.Dialog
import android.view.View
import android.widget.NumberPicker
import android.widget.TimePicker
import org.jdeferred.Deferred
import org.joda.time.DateTime

internal class DateTimeOkClickListener(private val daysRange: List<DateTime>, private val daypicker: NumberPicker?,
                                       private val timepicker: TimePicker?, private val deferred: Deferred<DateTime, *, *>,
                                       private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View) {
        // The day picker value indexes daysRange and must stay in range, and both pickers must be
        // set by the time of the click. For example, index 2 at 9:05 gives the third entry at
        // 09:05.
        val date = daysRange[daypicker!!.value].withHourOfDay(timepicker!!.currentHour).withMinuteOfHour(timepicker.currentMinute)
        deferred.resolve(date)
        dialog.dismiss()
    }
}
