package com.ralrevio.virtualkeypad.helpers

import android.content.DialogInterface

import org.jdeferred.impl.DeferredObject

internal class TimeDialogSecondCancelListener(private val d: DeferredObject<Any?, Any?, Any?>) : DialogInterface.OnCancelListener {
    override fun onCancel(p0: DialogInterface?) {
        // Rejects with null, so cancelling this dialog also fails the promise.
        d.reject(null)
    }
}
