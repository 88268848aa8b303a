/*
 * Click handlers that open a time dialog seeded with the current start time and write the chosen
 * time back in the done callback. The schedule variant updates both the UI schedule and the rule,
 * relabels its view and refreshes the adapter; the user-action variant stores it and calls
 * updateView.
 */
package com.ralrevio.virtualkeypad

import android.view.View
import android.widget.TextView

import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.TimeHelper

class SiteRuleStartTimeClickListener(private val adapter: SiteRuleEditActivity.SchedulesAdapter, private val rootView: View, private val uiSchedule: SiteRuleEditActivity.UiSchedule, private val startTimeView: TextView) : View.OnClickListener {
    override fun onClick(view: View) {
        DialogHelper.timeDialog(rootView.context, uiSchedule.startTime.time)
                .done { time ->
                    uiSchedule.startTime.time = time
                    // The rule keeps only the time of day, so any date part of the picked value is
                    // not stored there.
                    adapter.activity.rule.startTime = time.toLocalTime()
                    startTimeView.text = TimeHelper.formatTime(uiSchedule.startTime.time)
                    adapter.notifyDataSetChanged()
                }
    }
}

class StartTimeClickListener(private val activity: UserActionEditActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        DialogHelper.timeDialog(
            activity, activity.userAction.startTime
        ).done {
            activity.userAction.startTime = it
            activity.updateView()
        }
    }
}
