/*
 * Resumes the suspended caller with false when the dialog is cancelled, so a cancel counts as a
 * refusal.
 */
package com.ralrevio.virtualkeypad.helpers

import android.content.DialogInterface
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class ConfirmCancelListener(private val cont: Continuation<Boolean>) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) = cont.resume(false)
}
