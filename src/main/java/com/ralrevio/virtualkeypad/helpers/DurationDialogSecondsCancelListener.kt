/*
 * Closes the duration dialog on click; it settles no deferred itself.
 */
package com.ralrevio.virtualkeypad.helpers

import android.app.Dialog
import android.view.View

internal class DurationDialogSecondsCancelListener(private val dialog:Dialog) : View.OnClickListener {
    override fun onClick(p0: View?) {
        dialog.dismiss()
    }
}
