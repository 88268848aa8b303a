/*
 * Opens a date picker seeded with the fragment's end time, then narrows start and end to the
 * picked day in the doorbell's zone and refetches records.
 */
package com.ralrevio.virtualkeypad.fragments

import android.view.View
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import org.joda.time.DateTime

class DateDialogClickListener(private val fragment: HikDoorbellDisplayFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        // Without an end, defaults to 23:59:59 today in the doorbell's zone (tomorrow's midnight
        // minus one second).
        val initialDate =
            fragment.end
                ?: DateTime().withZone(fragment.doorbell?.timeZone).plusDays(1).withTimeAtStartOfDay().minusSeconds(1)

        DialogHelper.dateDialog(fragment.requireContext(), initialDate).done { date ->
            fragment.apply {
                end = date.withZone(doorbell?.timeZone)
                start = date.withZone(doorbell?.timeZone).withTimeAtStartOfDay()
                uiTryTo { fetchRecords() }
            }
        }
    }
}
