/*
 * Edits the action's hold time through a dialog and redraws the edit screen with the choice.
 */
package com.ralrevio.virtualkeypad

import android.view.View
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import org.joda.time.Minutes

class HoldTimeClickListener(private val activity: UserActionEditActivity):View.OnClickListener {

    override fun onClick(view: View) {

        activity.apply {

            // A null hold time opens the dialog at zero minutes.
            DialogHelper.durationDialog(this, userAction.holdTime ?: Minutes.ZERO, Minutes.minutes(240)).done {
                userAction.holdTime = it
                updateView()
            }
        }
    }
}
