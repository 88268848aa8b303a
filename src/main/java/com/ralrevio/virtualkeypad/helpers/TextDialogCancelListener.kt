/*
 * Resumes the waiting coroutine with a Cancel result when the button is clicked, whatever button
 * index arrives, so the caller can tell it apart from Okay or Clear.
 */
package com.ralrevio.virtualkeypad.helpers

import android.content.DialogInterface

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class TextDialogCancelListener(
    private val cont: Continuation<TextDialogResult>
) : DialogInterface.OnClickListener {
    override fun onClick(p0: DialogInterface?, p1: Int) {
        cont.resume(TextDialogResult.Cancel())
    }
}
