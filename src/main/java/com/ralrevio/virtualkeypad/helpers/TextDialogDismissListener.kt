/*
 * When the text dialog is dismissed, hides the soft keyboard that may still be open for the input
 * field.
 */
package com.ralrevio.virtualkeypad.helpers

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

internal class TextDialogDismissListener(
    private val builder: AlertDialog.Builder,
    private val context: Context,
    private val confirm: Any?,
    private val input: EditText,
    private val cancel: Any?,
    private val showClear: Boolean
) : DialogInterface.OnDismissListener {
    override fun onDismiss(p0: DialogInterface?) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The input's window token is used, so the field's window must still be known; flags 0
        // passes no extra hiding conditions.
        imm.hideSoftInputFromWindow(input.windowToken, 0)
    }
}
