/*
 * Edits the action's duration through a dialog, then redraws the edit screen.
 */
package com.ralrevio.virtualkeypad

import android.view.View
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import org.joda.time.Minutes

class DurationClickListener(private val activity:UserActionEditActivity):View.OnClickListener {

    override fun onClick(view: View) {

        activity.apply {

            // The cast throws unless duration already holds a Minutes value.
            DialogHelper.durationDialog(this, userAction.duration as Minutes).done {
                userAction.duration = it
                updateView()
            }
        }
    }
}
