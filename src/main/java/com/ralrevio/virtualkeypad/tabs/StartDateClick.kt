/*
 * Chains a date dialog and then a time dialog to set the tab's start, then aligns the end time and
 * refreshes the form and both labels.
 */
package com.ralrevio.virtualkeypad.tabs

import android.view.View
import android.widget.TextView
import com.ralrevio.virtualkeypad.helpers.DialogHelper

internal class StartDateClick(private val tab: OnDemandTab, private val startPoint: TextView, private val endPoint: TextView) : View.OnClickListener {
  override fun onClick(view: View) {
    DialogHelper.dateDialog(tab.activity, tab.startDate).done { date ->
      DialogHelper.timeDialog(tab.activity, date).done { datetime ->
        tab.startDate = datetime
        // The end keeps its own day but takes the start's hour and minute. For example, a start at
        // 09:30 moves the end to 09:30 on its existing day.
        tab.endDate = tab.endDate.withHourOfDay(tab.startDate.hourOfDay).withMinuteOfHour(tab.startDate.minuteOfHour)
        tab.updateForm()
        startPoint.text = tab.startDate.toString(tab.fmt)
        endPoint.text = tab.endDate.toString(tab.fmt)
      }
    }
  }
}
