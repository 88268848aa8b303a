/*
 * Only dismisses the dialog; it settles no deferred itself.
 */
package com.ralrevio.virtualkeypad.helpers

import android.app.Dialog
import android.view.View

internal class DateTimeCancelClickListener(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View) = dialog.dismiss()
}
