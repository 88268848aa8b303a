/*
 * Closes the door dialog on click without resolving any door.
 */
package com.ralrevio.virtualkeypad.helpers

import android.app.Dialog
import android.view.View

internal class DoorDialogCancelListener(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(p0: View?) {
        dialog.dismiss()
    }
}
