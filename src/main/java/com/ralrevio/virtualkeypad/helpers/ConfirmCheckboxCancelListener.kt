/*
 * Resumes the suspended caller with Cancel(false) on cancel; the checkbox is not read, so its
 * state comes back as unchecked.
 */
package com.ralrevio.virtualkeypad.helpers

import android.content.DialogInterface
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class ConfirmCheckboxCancelListener(private val cont: Continuation<CheckDialogResult>) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) = cont.resume(CheckDialogResult.Cancel(false))
}
