/*
 * Toggles Sunday for one schedule row and mirrors the new flag into the rule's active-day list.
 */
package com.ralrevio.virtualkeypad

import android.view.View
import org.joda.time.DateTimeConstants

class SundayClickListener(private val adapter: SiteRuleEditActivity.SchedulesAdapter, private val uiSchedule: SiteRuleEditActivity.UiSchedule) : View.OnClickListener {
    override fun onClick(v: View) {
                uiSchedule.sundayEnabled = !uiSchedule.sundayEnabled

                // Sunday is stored as day 7 in the rule's active days
                if (uiSchedule.sundayEnabled) {
                    // Adding only when absent keeps the list free of duplicates, and removal runs
                    // only when Sunday is present, so repeated clicks keep the flag and list in
                    // step.
                    if (!adapter.activity.rule.activeDays.contains(DateTimeConstants.SUNDAY)) {
                        adapter.activity.rule.activeDays.add(DateTimeConstants.SUNDAY)
                    }
                } else if (adapter.activity.rule.activeDays.contains(DateTimeConstants.SUNDAY)) {
                    adapter.activity.rule.activeDays.remove(DateTimeConstants.SUNDAY)
                }
            }
}
