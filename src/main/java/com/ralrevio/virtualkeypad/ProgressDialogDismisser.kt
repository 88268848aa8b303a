/*
 * Wraps a ProgressDialog so a coroutine can close it by invoking this object.
 */
package com.ralrevio.virtualkeypad

import android.app.ProgressDialog

/**
 * Закрывает диалог прогресса после сохранения.
 */

internal class ProgressDialogDismisser(private val progressDialog: ProgressDialog) {

    suspend operator fun invoke() {
        progressDialog.dismiss()
    }
}
