/*
 * Resolves the given deferred with false when the dialog is cancelled, turning a cancel into a no
 * answer.
 */
package com.ralrevio.virtualkeypad.helpers

import android.content.DialogInterface
import org.jdeferred.impl.DeferredObject

internal class AlertTextCancelListener(private val deferred: DeferredObject<Boolean, *, *>) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) {
        deferred.resolve(false)
    }
}
