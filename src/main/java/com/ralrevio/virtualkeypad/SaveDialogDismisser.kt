/*
 * Wraps a progress dialog so it can be dismissed as a suspend call.
 */
package com.ralrevio.virtualkeypad

import android.app.ProgressDialog

class SaveDialogDismisser(private val dialog: ProgressDialog){
    suspend operator fun invoke() = dialog.dismiss()
}
