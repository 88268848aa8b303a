/*
 * Opens the edit screen for an existing action, showing a progress dialog while suspending on the
 * screen's load step.
 */
package com.ralrevio.virtualkeypad

import android.annotation.SuppressLint
import android.app.ProgressDialog

import com.ralrevio.virtualkeypad.models.UserProgrammableAction

import org.jetbrains.anko.startActivity

@SuppressLint("StaticFieldLeak")
suspend fun editUserAction(activity: ApplicationActivity, u: UserProgrammableAction) {

    val waitDialog = ProgressDialog(activity).apply {
        show()
    }

    try {
        UserActionEditActivity.load()
        activity.startActivity<UserActionEditActivity>("userAction" to u)
    } finally {
        waitDialog.cancel()
    }
}
