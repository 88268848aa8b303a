/*
 * Dismisses the dialog once the promise settles, whether resolved or rejected, ignoring the state
 * and values.
 */
package com.ralrevio.virtualkeypad.helpers

import android.app.Dialog

import org.jdeferred.AlwaysCallback
import org.jdeferred.Promise

internal class IconDialogDismissListener(private val dialog: Dialog) : AlwaysCallback<String, String> {
    override fun onAlways(state:Promise.State, resolved:String?, rejected:String?) {
        dialog.dismiss()
    }
}
