/*
 * Opens a date dialog seeded with the tab's end date, stores the chosen date, refreshes the form,
 * then shows it formatted in the label.
 */
package com.ralrevio.virtualkeypad.tabs

import android.view.View
import android.widget.TextView
import com.ralrevio.virtualkeypad.helpers.DialogHelper

internal class EndDateClick(private val tab: OnDemandTab, private val endPoint: TextView) : View.OnClickListener {
  override fun onClick(view: View) {
    DialogHelper.dateDialog(tab.activity, tab.endDate).done { date ->
      tab.endDate = date
      tab.updateForm()
      endPoint.text = tab.endDate.toString(tab.fmt)
    }
  }
}
