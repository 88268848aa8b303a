package com.ralrevio.virtualkeypad

import android.view.View

import com.ralrevio.virtualkeypad.helpers.DialogHelper

class StartTimeClickListener(private val activity: UserActionEditActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        // Opens at the current start time, and the pick replaces it.
        DialogHelper.timeDialog(
            activity, activity.userAction.startTime
        ).done {
            activity.userAction.startTime = it
            activity.updateView()
        }
    }
}
