/*
 * Handles a click on a payment row by deactivating its ScheduledEvent and passing it to the
 * adapter's updateEvent. An event that has not started yet is updated at once. An event that is
 * already running is updated only after the user confirms a dialog whose text depends on the time
 * left; dismissing the dialog restores the earlier active flag and sends nothing.
 */
package com.ralrevio.virtualkeypad.tabs

import android.content.Context
import android.view.View
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.models.ScheduledEvent
import org.apache.commons.lang3.text.StrSubstitutor
import org.joda.time.DateTime
import org.joda.time.Days
import org.joda.time.Hours

/**
 * Payment adapter click listener.
 *
 * Parameters:
 *  adapter - Parent adapter, for UI callback methods.
 *  event - A ScheduledEvent for which the click received.
 */
internal class PaymentClickListener(
        private val adapter: OnDemandTab.PaymentAdapter,
        private val event: ScheduledEvent) : View.OnClickListener {

    override fun onClick(view: View) {
        // The event is marked inactive before any check, and this is undone if the dialog is
        // dismissed.
        val wasActive = event.active
        event.active = false

        adapter.tab.uiTryTo(
                {
                    val now: DateTime = DateTime()

                    // A start at or after now means the event has not begun, so it is sent with
                    // active set to false and no dialog is shown.
                    if (!event.startPOD.isBefore(now)) {
                        adapter.updateEvent(event)
                    } else {
                        // The whole hours from now to endPOD pick the message: an end 50 hours
                        // away gives 50, so the longer text is used, and its amount is set to the
                        // whole days left, here 2.
                        val checkInterval: Hours = Hours.hoursBetween(now, event.endPOD)
                        val tabContext: Context? = adapter.tab.context
                        val confirmed: Boolean = if (checkInterval.hours >= 24) {
                            val sub: StrSubstitutor = StrSubstitutor(
                                    hashMapOf<String, String>("amount" to
                                            Days.daysBetween(now, event.endPOD)
                                                    .days.toString(10)))
                            val confirmMessage: String = sub.replace(
                                    adapter.tab.getString(R.string.monitoring_gt_24))
                            DialogHelper.confirm(tabContext, confirmMessage, null,
                                    R.string.ok, R.string.dismiss)
                        } else {
                            DialogHelper.confirm(tabContext, R.string.monitoring_lt_24, null,
                                    R.string.ok, R.string.dismiss)
                        }

                        // Confirming moves endPOD to the current moment before the update is sent.
                        if (confirmed) {
                            event.endPOD = now
                            adapter.updateEvent(event)
                        } else {
                            event.active = wasActive
                        }
                    }
                }
        )
    }
}
