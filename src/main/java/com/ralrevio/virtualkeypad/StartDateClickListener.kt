/*
 * Lets the user pick a start date in a dialog, then stores it on the XR user code and redraws the
 * screen.
 */
package com.ralrevio.virtualkeypad

import android.view.View
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import org.joda.time.DateTime
import java.util.Date

class StartDateClickListener(val userEdit: UserEditActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        // With no start date, the dialog opens on today.
        val startDate = userEdit.xrUserCode?.startDate ?: Date()
        val time = DateTime(startDate)
        DialogHelper.dateDialog(userEdit, time).done { start ->
            userEdit.xrUserCode?.startDate = start
            userEdit.render()
        }
    }
}
