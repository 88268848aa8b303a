/*
 * Resumes the waiting coroutine with a Clear result when the button is clicked, whatever button
 * index arrives, so the caller can tell it apart from Okay or Cancel.
 */
package com.ralrevio.virtualkeypad.helpers

import android.content.DialogInterface

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class TextDialogClearListener(
    private val cont: Continuation<TextDialogResult>
) : DialogInterface.OnClickListener {
    override fun onClick(p0: DialogInterface?, p1: Int) {
        cont.resume(TextDialogResult.Clear())
    }
}
