package com.ralrevio.virtualkeypad.tabs

import android.view.View
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.managers.PaymentManager
import org.joda.time.Days

internal class SubmitClick(private val tab: OnDemandTab) : View.OnClickListener {
  override fun onClick(view: View) {

    // validate dates
    if (!tab.validDate()) {
      // Nothing below runs when the dates fail this check.
      return
    }

    // if there aren't any cards, opens the dialog box form to add one;
    // otherwise, checks the requested days against the remaining balance
    if (PaymentManager.cards.isEmpty()) {
      DialogHelper.cardForm(tab.context)?.done(TokenDoneCallback(tab))
    } else {
      // Whole days between start and end, e.g. start Monday 09:00 and end Thursday 09:00 gives 3.
      val minutes = Days.daysBetween(tab.startDate, tab.endDate).days

      // That count is compared directly with the panel balance.
      if (minutes > tab.info.balance) {
        tab.uiTryTo({ tab.makeScheduleAfterAddingDays() }, { tab.unspin() })
      } else {
        tab.uiTryTo { tab.makeSchedule(true) }
      }
    }
  }
}
