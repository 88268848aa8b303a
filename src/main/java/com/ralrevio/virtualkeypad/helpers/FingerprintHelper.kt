/*
 * Reports whether fingerprint unlock can be used, from keyguard and fingerprint managers fetched
 * from the application instance on first use of the object. fingerPrintChecks runs the checks in a
 * fixed order and returns the first failing state, or OKAY when all pass.
 */
package com.ralrevio.virtualkeypad.helpers

import android.app.KeyguardManager
import android.content.Context

import androidx.core.hardware.fingerprint.FingerprintManagerCompat

import com.ralrevio.virtualkeypad.VirtualKeypadApplication

object FingerprintHelper {
    private var keyguardManager: KeyguardManager? = null
    private var fingerprintManager: FingerprintManagerCompat? = null

    enum class State {
        UNSUPPORTED, UNSECURED, UNENROLLED, OKAY
    }

    init {
        keyguardManager = VirtualKeypadApplication.instance.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        fingerprintManager = FingerprintManagerCompat.from(VirtualKeypadApplication.instance)
    }

    fun supportsFingerprints(): Boolean {
        val fpManager = fingerprintManager
        return fpManager != null && fpManager.isHardwareDetected
    }

    fun isPhoneSecured(): Boolean {
        return keyguardManager!!.isKeyguardSecure
    }

    fun haveFingerprintsEnrolled(): Boolean {
        // The short-circuit means the !! is reached only once fingerprintManager is known to be
        // non-null.
        return supportsFingerprints() && fingerprintManager!!.hasEnrolledFingerprints()
    }

    /**
     * A null context and missing hardware both give UNSUPPORTED.
     */
    fun fingerPrintChecks(context: Context?): FingerprintHelper.State {
        if (context == null )
            return State.UNSUPPORTED

        if (!supportsFingerprints()) {
            return State.UNSUPPORTED
        }

        // Replaces the shared keyguard manager, so later isPhoneSecured calls also use this
        // context's manager.
        keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager

        if (!isPhoneSecured()) {
            return State.UNSECURED
        }

        if (!haveFingerprintsEnrolled()) {
            return State.UNENROLLED
        }

        return State.OKAY
    }
}
