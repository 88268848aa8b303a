/*
 * Resumes the waiting coroutine with an Okay result carrying the input field's text when the
 * confirm button is clicked.
 */
package com.ralrevio.virtualkeypad.helpers

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.widget.EditText

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class TextDialogOkayListener(
    private val cont: Continuation<TextDialogResult>,
    private val builder: AlertDialog.Builder,
    private val context: Context,
    private val confirm: Any?,
    private val input: EditText,
    private val cancel: Any?,
    private val showClear: Boolean
) : DialogInterface.OnClickListener {
    override fun onClick(p0: DialogInterface?, p1: Int) {
        // The text is read at click time and copied into a String, so later edits to the field do
        // not change the result.
        cont.resume(TextDialogResult.Okay(input.text.toString()))
    }
}
