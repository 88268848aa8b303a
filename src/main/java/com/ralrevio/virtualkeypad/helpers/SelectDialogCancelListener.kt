/*
 * Resumes the waiting coroutine with null when the dialog is cancelled, so callers read null as no
 * selection.
 */
package com.ralrevio.virtualkeypad.helpers

import android.content.DialogInterface

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class SelectDialogCancelListener(
    private val cont: Continuation<Int?>
) : DialogInterface.OnCancelListener {
    override fun onCancel(p0: DialogInterface?) {
        cont.resume(null)
    }
}
