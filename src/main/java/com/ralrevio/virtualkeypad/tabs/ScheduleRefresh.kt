package com.ralrevio.virtualkeypad.tabs

import com.ralrevio.virtualkeypad.managers.SpinnerManager

/**
 * Add days to the end date and remake the schedule.
 */
internal suspend fun OnDemandTab.makeScheduleAfterAddingDays() {
    // Days are added before the schedule is remade, so the schedule uses the new end date.
    addDays(true)
    makeSchedule(false)
}

/**
 * Remove the spinner from the tab's root view.
 */
internal suspend fun OnDemandTab.unspin() {
    SpinnerManager.unspin(root)
}
