/*
 * Lets the user pick the credential's start date in a dialog that opens on the current start date,
 * or today when none is set, then stores the result and re-renders.
 */
package com.ralrevio.virtualkeypad.fragments.SiteFragments

import android.view.View
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import java.util.Date
import org.joda.time.DateTime

internal class StartDateClickListener(private val controller: SiteUserEditController) : View.OnClickListener {
    override fun onClick(view: View) {
        DialogHelper.dateDialog(controller.context, DateTime(controller.credential.startDate ?: Date()))
            .done {
                controller.credential.startDate = it
                controller.render()
            }
    }
}
