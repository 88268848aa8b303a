/*
 * Lets the user pick an expiration date in a dialog, then stores it on the XR user code and
 * redraws the screen.
 */
package com.ralrevio.virtualkeypad

import android.view.View
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import org.joda.time.DateTime
import java.util.Date

class ExpirationDateClickListener(val userEdit: UserEditActivity) : View.OnClickListener{
    override fun onClick(v: View?) {
        // With no expiration set, the dialog opens on the current date.
        val expiration = userEdit.xrUserCode?.expiration ?: Date()
        val time = DateTime(expiration)
        DialogHelper.dateDialog(userEdit, time).done { date ->
            userEdit.xrUserCode?.expiration = date.toDate()
            userEdit.render()
        }
    }
}
