/*
 * Shows a fingerprint dialog over the splash layout when the activity starts, then closes. It
 * returns RESULT_OK when the dialog reports success and RESULT_CANCELED otherwise.
 */
package com.ralrevio.virtualkeypad

import android.app.Activity

import com.ralrevio.virtualkeypad.helpers.BiometricHelper
import com.ralrevio.virtualkeypad.logging.Logger

class BiometricActivity : ExtendedActivity() {
    override var contentViewId: Int = R.layout.splash_screen

    private suspend fun listenForFingerprint() {
        val fragmentManager = supportFragmentManager

        Logger.log(Logger.Level.ANALYTICS, "Misc", "Biometric Login")

        if (BiometricHelper.fingerPrintDialog(this, fragmentManager, false)) {
            setResult(Activity.RESULT_OK)
            finish()
        } else {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    override fun init() {
        // listenForFingerprint suspends, so it is launched through uiTryTo instead of being called
        // directly.
        uiTryTo { listenForFingerprint() }
    }
}
