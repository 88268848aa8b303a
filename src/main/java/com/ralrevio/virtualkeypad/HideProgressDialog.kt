/*
 * Wraps ProgressDialog.hide in a suspend function so coroutines can call it.
 */
package com.ralrevio.virtualkeypad

import android.app.ProgressDialog

suspend fun hideProgressDialog(dialog: ProgressDialog) = dialog.hide()
