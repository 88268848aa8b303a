/*
 * Click handlers that open a time dialog seeded with the current end time and store the picked
 * time when the dialog finishes. The schedule variant updates the row's UI schedule and the
 * activity's rule, then its label and adapter; the user-action variant stores the time and redraws
 * the activity.
 */
package com.ralrevio.virtualkeypad

import android.view.View
import android.widget.TextView

import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.TimeHelper

class SiteRuleEndTimeClickListener(private val adapter: SiteRuleEditActivity.SchedulesAdapter, private val rootView: View, private val uiSchedule: SiteRuleEditActivity.UiSchedule, private val endTimeView: TextView) : View.OnClickListener {
    override fun onClick(view: View) {
        DialogHelper.timeDialog(rootView.context, uiSchedule.endTime.time)
                .done { time ->
                    uiSchedule.endTime.time = time
                    // The rule keeps only the time of day, so any date part of the picked value is
                    // dropped.
                    adapter.activity.rule.endTime = time.toLocalTime()
                    endTimeView.text = TimeHelper.formatTime(uiSchedule.endTime.time)
                    adapter.notifyDataSetChanged()
                }
    }
}

class EndTimeClickListener(private val activity: UserActionEditActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        DialogHelper.timeDialog(
            activity, activity.userAction.endTime
        ).done {
            activity.userAction.endTime = it
            activity.updateView()
        }
    }
}
