/*
 * Resumes the waiting coroutine with the option found at the clicked index, so the caller gets the
 * option itself rather than its position.
 */
package com.ralrevio.virtualkeypad.helpers

import android.content.Context
import android.content.DialogInterface

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class SelectDialogOptionClickListener(
    private val cont: Continuation<Any?>,
    private val context: Context,
    private val options: Array<Any?>,
    private val title: Any?
) : DialogInterface.OnClickListener {
    override fun onClick(p0: DialogInterface?, p1: Int) {
        // The index must lie within options, or the array access throws.
        cont.resume(options[p1])
    }
}
