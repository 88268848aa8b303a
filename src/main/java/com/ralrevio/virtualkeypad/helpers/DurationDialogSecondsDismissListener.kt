/*
 * When the dialog is dismissed, rejects the deferred with 0 only if nothing settled it before.
 */
package com.ralrevio.virtualkeypad.helpers

import android.content.DialogInterface

import org.jdeferred.Deferred

internal class DurationDialogSecondsDismissListener(private val d:Deferred<*, *, *>) : DialogInterface.OnDismissListener {
    override fun onDismiss(p0: DialogInterface?) {
        // The pending check keeps an earlier confirmed value from being overridden by a rejection.
        if (d.isPending) {
            (d as Deferred<Any?, Any?, Any?>).reject(0)
        }
    }
}
