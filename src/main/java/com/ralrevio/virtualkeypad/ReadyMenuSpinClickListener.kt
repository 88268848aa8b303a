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
            // legacyId is null when no system is selected or it has no panel, and partition is
            // taken from the activity's access number.
            DoorManager.uiUpdate(
                legacyId = ControlSystemsManager.currentSystem?.panel?.legacyId,
                number = menu.activity.accessNumber,
                type = "door",
                status = "ACCESS"
            )
        }, menu.readyMenuSpinDone(view)
        )
    }
}
