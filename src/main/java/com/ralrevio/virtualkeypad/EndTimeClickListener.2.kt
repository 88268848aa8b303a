package com.ralrevio.virtualkeypad

import android.view.View

import com.ralrevio.virtualkeypad.helpers.DialogHelper

class EndTimeClickListener(private val activity: UserActionEditActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        // Opens at the current end time, and the pick replaces it.
        DialogHelper.timeDialog(
            activity, activity.userAction.endTime
        ).done {
            activity.userAction.endTime = it
            activity.updateView()
        }
    }
}
