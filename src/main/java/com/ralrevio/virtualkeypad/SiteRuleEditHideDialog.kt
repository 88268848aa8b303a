package com.ralrevio.virtualkeypad

import android.app.ProgressDialog

/**
 * Dismisses the dialog, so its window does not outlive the activity that finishes after a save.
 */
suspend fun hideDialog(dialog: ProgressDialog) = dialog.dismiss()
