package com.ralrevio.virtualkeypad

import android.app.ProgressDialog

/**
 * Hides without dismissing, so the same dialog can be shown again.
 */
suspend fun hideDialog(dialog: ProgressDialog) = dialog.hide()
