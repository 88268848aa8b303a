/*
 * Shows a fingerprint-scan dialog that drives FingerprintController and reports the outcome
 * through a jdeferred promise. A caller gets the promise from startListening, and the controller's
 * callback resolves it on success and closes the dialog. Errors only update the status and error
 * texts, leaving the promise pending so the user can retry. Listening stops on pause, resumes on
 * resume, and dismissal rejects a promise that is still pending.
 */
package com.ralrevio.virtualkeypad.fragments

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.controllers.FingerprintController
import org.jdeferred.Deferred
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject

class FingerprintFragment : DialogFragment() {
    internal var controller = FingerprintController()
    /**
     * One deferred per fragment: onSuccess resolves it, and onDismiss rejects it only while it is
     * still pending, so a dismiss after success leaves it resolved.
     */
    internal var deferred: Deferred<Any, Any, Any> = DeferredObject()

    internal lateinit var scan: View
    internal var mainText: TextView? = null
    internal var errorText: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fingerprint_dialog, container, false)
        scan = view.findViewById<View>(R.id.scan_block)
        mainText = view.findViewById<View>(R.id.fingerprint_status) as TextView
        errorText = view.findViewById<View>(R.id.fingerprint_error) as TextView

        // Outside touches cannot close the dialog, so it ends by the cancel button or a successful
        // scan.
        dialog!!.setCanceledOnTouchOutside(false)

        (view.findViewById<View>(R.id.cancel_button) as View).setOnClickListener { dismiss() }

        return view
    }

    override fun onPause() {
        super.onPause()

        stopListening()
    }

    override fun onResume() {
        super.onResume()

        // Skips restarting when startListening already began a scan before the fragment resumed.
        if (!controller.isListening)
            controller.startListening(callBack)
    }

    override fun onDismiss(dialogInterface: DialogInterface) {
        super.onDismiss(dialogInterface)
        controller.stopListening()

        // A dialog closed without a successful scan rejects the pending promise
        if (deferred.isPending)
            deferred.reject(null)
    }

    fun startListening(): Promise<Any, Any, Any> {
        controller.startListening(callBack)
        return deferred.promise()
    }

    fun stopListening() {
        controller.stopListening()
    }

    internal var callBack: FingerprintController.CallBack = object : FingerprintController.CallBack {
        override fun onError(errorString: CharSequence?) {
            if (mainText != null) {
                mainText!!.setText(R.string.fingerprint_try_again)
            }

            if (errorText != null) {
                errorText!!.text = errorString
                errorText!!.visibility = View.VISIBLE
            }
        }

        override fun onError() {
            // Without an attached context the failure is dropped.
            context?.let { onError(it.getString(R.string.fingerprint_failed)) }
        }

        override fun onSuccess() {
            deferred.resolve(null)
            // Exceptions from dismiss, such as after state is saved, are swallowed, and the
            // promise is already resolved.
            try { dismiss() } catch (ignored: Exception) { }
        }
    }
}
