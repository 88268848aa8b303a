/*
 * Sets up the doorbell screen: finds the doorbell by serial number, orients the screen, starts
 * playback in the background, and readies the arming menu when a connection or saved user code
 * exists.
 */
package com.ralrevio.virtualkeypad

import android.content.pm.ActivityInfo
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.HikvisionDoorbellManager
import com.ralrevio.virtualkeypad.managers.LoginManager
import com.videogo.openapi.EZGlobalSDK

suspend fun HikDoorbellViewActivity.initSetup() {

    // Push launches switch to the system user before any lookup runs.
    if (fromPush) LoginManager.switchToSystemUser(systemId)

    if (HikvisionDoorbellManager.devices.isEmpty()) HikvisionDoorbellManager.getDevices(systemId, LoginManager.authToken)

    // No match leaves doorbell null, which gives landscape.
    doorbell = HikvisionDoorbellManager.devices.firstOrNull { it.serialNumber == serialNumber }
    verificationCode = doorbell?.verificationCode

    requestedOrientation = if (doorbell?.isPortrait() == true) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

    bkgTryTo {
        HikvisionDoorbellManager.getSubToken(systemId).let {
            // The token is set on the SDK before play() runs.
            EZGlobalSDK.getInstance().setAccessToken(it)
            play()
        }
    }

    if (!ControlSystemsManager.connected && ControlSystemsManager.getUsercode(systemId) == null) {
        // Nothing to prepare without a connection or a saved user code
    }
    else if (ControlSystemsManager.currentSystem != null) {
        readyMenu()
    }
    else {
        // With no system selected yet, this loads the systems, selects this one and restores its
        // user code.
        ControlSystemsManager.get()
        ControlSystemsManager.setSystem(systemId)
        ControlSystemsManager.currentUsercode = ControlSystemsManager.getUsercode(systemId)

        readyMenu()
    }
}
