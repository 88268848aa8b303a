/*
 * Resumes the suspended caller with false when the negative button is clicked, whatever index the
 * dialog passes.
 */
package com.ralrevio.virtualkeypad.helpers

import android.content.DialogInterface
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class ConfirmNegativeListener(private val cont: Continuation<Boolean>) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) = cont.resume(false)
}
