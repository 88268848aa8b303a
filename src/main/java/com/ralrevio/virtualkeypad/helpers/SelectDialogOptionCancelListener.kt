/*
 * Resumes the waiting coroutine with null when the option dialog is cancelled, so callers read
 * null as no option chosen.
 */
package com.ralrevio.virtualkeypad.helpers

import android.content.DialogInterface

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class SelectDialogOptionCancelListener(
    private val cont: Continuation<Any?>
) : DialogInterface.OnCancelListener {
    override fun onCancel(p0: DialogInterface?) {
        cont.resume(null)
    }
}
