package com.ralrevio.virtualkeypad.helpers

import android.content.DialogInterface

import org.jdeferred.impl.DeferredObject

internal class DurationDialogSecondsDismissListener(private val d:DeferredObject<Any?, Any?, Any?>) : DialogInterface.OnDismissListener {
    override fun onDismiss(p0: DialogInterface?) {
        // Dismissal without a prior resolve counts as rejection, with value 0.
        if (d.isPending) {
            d.reject(0)
        }
    }
}
