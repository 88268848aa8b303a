package com.ralrevio.virtualkeypad

import android.view.View
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.DoorManager
import com.ralrevio.virtualkeypad.managers.SpinnerManager

class ReadyMenuSpinClickListener(
    private val menu: ReadyMenuHandler
) : View.OnClickListener {

    override fun onClick(view: View) {
        menu.activity.vibrate()

        // Spin
        SpinnerManager.spin(view, true)

        // Request door access
        menu.activity.uiTryTo({
            // receiver is null when no system is selected or it has no panel, and partition is
            // taken from the activity's access number.
            DoorManager.uiUpdate(
                receiver = ControlSystemsManager.currentSystem?.panel?.legacyId,
                partition = menu.activity.accessNumber,
                type = "door",
                action = "ACCESS"
            )
        }, menu.readyMenuSpinDone(view)
        )
    }
}
