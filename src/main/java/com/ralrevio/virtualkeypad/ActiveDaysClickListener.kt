/*
 * Handles a click on the active-days control by opening a day picker seeded with the action's
 * current days, then storing the chosen days and redrawing.
 */
package com.ralrevio.virtualkeypad

import android.view.View

import com.ralrevio.virtualkeypad.helpers.DialogHelper

class ActiveDaysClickListener(private val activity: UserActionEditActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        DialogHelper.chooseDaysDialog(
            activity,
            active = activity.userAction.activeDays
        ).done {

            // Each chosen entry adds every value in its range, and the set merges overlapping
            // ranges.
            val newSet = mutableSetOf<Int>()
            it.forEach {
                newSet.addAll(it.range)
            }

            activity.userAction.activeDays = newSet
            activity.updateView()
        }
    }
}
