/*
 * Cancels the given progress dialog; it can only be called from a coroutine or another suspend
 * function.
 */
package com.ralrevio.virtualkeypad

import android.app.ProgressDialog

suspend fun cancelProgressDialog(dialog: ProgressDialog) {
    dialog.cancel()
}
