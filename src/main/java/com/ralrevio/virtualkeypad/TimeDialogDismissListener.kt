/*
 * When the dialog is dismissed, builds a Joda DateTime from both pickers, stores it as the
 * activity's expiration date, then re-renders.
 */
package com.ralrevio.virtualkeypad

import android.content.DialogInterface
import android.widget.DatePicker
import android.widget.TimePicker
import org.joda.time.DateTime

internal class TimeDialogDismissListener(
        private val activity: UserOverviewActivity,
        private val datePicker: DatePicker,
        private val timePicker: TimePicker) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        // Seconds and milliseconds are kept from the current time, and DatePicker months start at
        // zero, so a picker month of 2 becomes Joda month 3.
        val dateTime = DateTime()
                .withYear(datePicker.year)
                .withMonthOfYear(datePicker.month + 1)
                .withDayOfMonth(datePicker.dayOfMonth)
                .withHourOfDay(timePicker.currentHour)
                .withMinuteOfHour(timePicker.currentMinute)

        activity.expirationDate = dateTime
        activity.renderAppUser()
    }
}
