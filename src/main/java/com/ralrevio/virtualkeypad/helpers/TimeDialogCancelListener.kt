package com.ralrevio.virtualkeypad.helpers

import android.content.DialogInterface

import org.jdeferred.impl.DeferredObject

internal class TimeDialogCancelListener(private val d: DeferredObject<Any?, Any?, Any?>) : DialogInterface.OnCancelListener {
    override fun onCancel(p0: DialogInterface?) {
        // Cancelling rejects with null, so fail callbacks receive no value.
        d.reject(null)
    }
}
