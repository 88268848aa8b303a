/*
 * Resumes the waiting coroutine with the clicked item's index, exactly as the dialog's click
 * callback supplies it.
 */
package com.ralrevio.virtualkeypad.helpers

import android.content.DialogInterface

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class SelectDialogClickListener(
    private val cont: Continuation<Int>
) : DialogInterface.OnClickListener {
    override fun onClick(p0: DialogInterface?, p1: Int) {
        cont.resume(p1)
    }
}
