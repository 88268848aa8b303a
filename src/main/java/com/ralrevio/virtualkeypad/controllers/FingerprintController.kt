/*
 * Wraps fingerprint authentication. startListening stores a callback and starts a scan tied to a
 * cancellation signal, and the library's result callbacks forward to that callback as success or
 * error. stopListening cancels the signal, and the next start swaps a canceled signal for a fresh
 * one, so a new scan is not tied to the old one.
 */
package com.ralrevio.virtualkeypad.controllers

import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.core.os.CancellationSignal
import com.ralrevio.virtualkeypad.VirtualKeypadApplication

class FingerprintController : FingerprintManagerCompat.AuthenticationCallback() {

    private val fingerprintManager = FingerprintManagerCompat.from(VirtualKeypadApplication.instance)
    internal var callBack: CallBack? = null
    internal var cancellationSignal: CancellationSignal = CancellationSignal()
    /**
     * True until stopListening cancels the current signal, which includes a new controller before
     * any scan has started.
     */
    val isListening: Boolean
        get () {
            return !cancellationSignal.isCanceled
        }

    fun startListening(callBack: CallBack) {
        this.callBack = callBack

        if (cancellationSignal.isCanceled) {
            cancellationSignal = CancellationSignal()
        }

        fingerprintManager.authenticate(null, 0, cancellationSignal, this, null)
    }

    fun stopListening() {
        cancellationSignal.cancel()
    }

    override fun onAuthenticationError(errMsgId: Int, errString: CharSequence?) {
        callBack!!.onError(errString)
    }

    /**
     * A rejected finger reports through the no-argument onError, so the callback can tell it apart
     * from an error that carries a message.
     */
    override fun onAuthenticationFailed() {
        callBack!!.onError()
    }

    override fun onAuthenticationHelp(helpMsgId: Int, helpString: CharSequence?) {
    }

    override fun onAuthenticationSucceeded(result: FingerprintManagerCompat.AuthenticationResult?) {
        callBack!!.onSuccess()
    }

    interface CallBack {
        fun onError()
        fun onSuccess()
        fun onError(errorString: CharSequence?)
    }

}
