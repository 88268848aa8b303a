/*
 * Checks whether the device can authenticate with strong biometrics or a device credential, and
 * shows an alert that names the reason when it cannot. It then runs a BiometricPrompt from a
 * suspend function. The prompt's callback settles a jdeferred object, and fingerPrintDialog turns
 * that result into a Boolean through suspendCoroutine. The user's choice to use biometrics is
 * stored through DataManager.
 */
package com.ralrevio.virtualkeypad.helpers

import android.app.KeyguardManager
import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.managers.DataManager
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import org.jdeferred.Deferred
import org.jdeferred.impl.DeferredObject

object BiometricHelper {

    /**
     * The capability check and the prompt both use this value, so they always agree on what counts
     * as a usable authenticator.
     */
    const val AUTHORITIES = Authenticators.BIOMETRIC_STRONG or Authenticators.DEVICE_CREDENTIAL

    /**
     * Prompt callbacks run one at a time on this single background thread instead of the main
     * thread.
     */
    private val promptExecutor = Executors.newSingleThreadExecutor()

    var useBiometric: Boolean
        get() = DataManager.getBool("bioMetric", "access")
        set(b) {
            DataManager.putBool("bioMetric", "access", b)
        }

    fun supportsFingerprints(context: Context?): Boolean {
        // Returns true even for the UNSECURED, UNENROLLED and ERROR states. Only a null context or
        // missing or unavailable hardware counts as unsupported.
        return BiometricHelper.State.UNSUPPORTED != fingerPrintChecks(context)
    }

    fun fingerPrintChecks(context: Context?): State {
        if (context == null) {
            return State.UNSUPPORTED
        }
        val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // This check runs before BiometricManager is asked, so a device with no secure lock screen
        // reports UNSECURED whatever its hardware.
        if (!keyguardManager.isKeyguardSecure) {
            return State.UNSECURED
        }

        val manager = BiometricManager.from(context)
        // Any result code not listed here maps to ERROR.
        return when (manager.canAuthenticate(AUTHORITIES)) {
            BiometricManager.BIOMETRIC_SUCCESS -> State.OKAY
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> State.UNSUPPORTED
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> State.UNENROLLED
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> State.UNSUPPORTED
            else -> State.ERROR
        }
    }

    /**
     * The OKAY state shows no alert.
     */
    fun fingerPrintAlerts(c: Context?, state: State) {
        when (state) {
            State.UNSUPPORTED -> DialogHelper.alert(c, R.string.biometric_not_supported)
            State.UNSECURED -> DialogHelper.alert(c, R.string.no_lock_setup)
            State.UNENROLLED -> DialogHelper.alert(c, R.string.no_biometrics)
            State.ERROR -> DialogHelper.alert(c, R.string.an_error_occurred)
            else -> { }
        }
    }

    /**
     * The manager is only checked for null here. When the check fails, the alert has already been
     * shown to the user.
     */
    fun validate(context: Context?, manager: FragmentManager?): Boolean {
        if (context == null || manager == null) {
            return false
        }
        val check = fingerPrintChecks(context)
        if (check != State.OKAY) {
            fingerPrintAlerts(context, check)
            return false
        }
        return true
    }

    enum class State {
        UNSUPPORTED,
        UNSECURED,
        UNENROLLED,
        OKAY,
        ERROR
    }

    /**
     * Launch the BiometricPrompt.
     * @param activity the activity to attach and callback to
     * @param manager the FragmentManager to attach to
     * @param cancellable currently unused
     * @return true if the user authenticated, false if not.
     */
    suspend fun fingerPrintDialog(activity: FragmentActivity?, manager: FragmentManager?, cancellable: Boolean = true): Boolean {
        if (!validate(activity, manager)) {
            return false
        }

        // The callback settles this deferred exactly once, and that outcome decides the suspended
        // result.
        val deferredUse = DeferredObject<Boolean, Any, Any>()
        val deferredCallback = DeferredCallback(deferredUse)
        // The !! is safe only because validate has already rejected a null activity.
        val instance = BiometricPrompt(activity!!, promptExecutor, deferredCallback)
        try {
            val builder = BiometricPrompt.PromptInfo.Builder()
                .setTitle(activity.getString(R.string.confirm_action))
                .setSubtitle(activity.getString(R.string.authenticate_to_proceed))
                .setAllowedAuthenticators(AUTHORITIES)
                .setConfirmationRequired(true)

            val promptInfo = builder.build()
            instance.authenticate(promptInfo)
            // Suspends until the deferred settles: success resumes with true and rejection resumes
            // with false. The always block then cancels the prompt in both cases.
            return suspendCoroutine { continuation ->
                deferredUse
                    .done {
                        continuation.resume(true)
                    }
                    .fail {
                        continuation.resume(false)
                    }
                    .always { _, _, _ ->
                        instance.cancelAuthentication()
                    }
            }
        } catch (ex: Exception) { }

        // The code reaches this line when building or showing the prompt throws; the exception is
        // swallowed and the result is false.
        return false
    }

    /**
     * Turns prompt events into a settled deferred: success resolves it, while errors and failed
     * attempts reject it.
     */
    class DeferredCallback (val deferred: Deferred<Boolean, Any, Any>) : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            super.onAuthenticationError(errorCode, errString)
            // The isPending guard means only the first outcome settles the deferred, and later
            // callbacks leave it unchanged.
            if (deferred.isPending) {
                deferred.reject(null)
            }
        }

        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
            super.onAuthenticationSucceeded(result)
            if (deferred.isPending) {
                deferred.resolve(null)
            }
            result.cryptoObject
        }

        /**
         * The prompt reports a failed attempt, such as an unrecognized fingerprint, here.
         * Rejecting at once makes fingerPrintDialog return false and cancel the prompt after the
         * first failed attempt.
         */
        override fun onAuthenticationFailed() {
            super.onAuthenticationFailed()
            if (deferred.isPending) {
                deferred.reject(null)
            }
        }
    }
}
