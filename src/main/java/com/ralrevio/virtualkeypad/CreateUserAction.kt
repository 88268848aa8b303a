/*
 * Opens the edit screen for a new action, showing a progress dialog while suspending on the
 * screen's load step and then passing a fresh template.
 */
package com.ralrevio.virtualkeypad

import android.annotation.SuppressLint
import android.app.ProgressDialog

import com.ralrevio.virtualkeypad.managers.UserProgrammableActionsManager

import org.jetbrains.anko.startActivity

@SuppressLint("StaticFieldLeak")
suspend fun createUserAction(activity: ApplicationActivity) {

    val waitDialog = ProgressDialog(activity).apply {
        show()
    }

    try {
        UserActionEditActivity.load()
        val userAction = UserProgrammableActionsManager.newTemplate().apply { isNew = true }
        activity.startActivity<UserActionEditActivity>("userAction" to userAction)
    } finally {
        waitDialog.cancel()
    }
}
