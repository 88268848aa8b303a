/*
 * Resumes the suspended caller with true when the positive button is clicked, whatever index the
 * dialog passes.
 */
package com.ralrevio.virtualkeypad.helpers

import android.content.DialogInterface
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class ConfirmPositiveListener(private val cont: Continuation<Boolean>) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) = cont.resume(true)
}
