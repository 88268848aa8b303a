/*
 * Handles the setup button: with a linked account it fetches Ring devices and offers them for
 * association, otherwise it shows the Ring sign-in view.
 */
package com.ralrevio.virtualkeypad.tabs

import android.view.View
import com.ralrevio.virtualkeypad.managers.SharedVideoManager

class SetupClickListener constructor(private val tab: RingDoorbellTab) : View.OnClickListener {
    override fun onClick(view: View) {
        if (tab.accountLinked) {
            tab.uiTryTo {
                val devices = SharedVideoManager.getIntegratedDevices(SharedVideoManager.Provider.RING, "doorbells")
                tab.showAvailableVideoDeviceForAssociation(devices)
            }
        } else {
            // With no linked account, the device query is skipped entirely.
            tab.showRingAuthView()
        }
    }
}
