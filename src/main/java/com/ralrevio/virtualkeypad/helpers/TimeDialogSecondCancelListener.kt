/*
 * Rejects the deferred with null when the dialog is cancelled, casting the star-typed deferred so
 * reject can be called.
 */
package com.ralrevio.virtualkeypad.helpers

import android.content.DialogInterface

import org.jdeferred.Deferred

internal class TimeDialogSecondCancelListener(private val d: Deferred<*, *, *>) : DialogInterface.OnCancelListener {
    override fun onCancel(p0: DialogInterface?) {
        (d as Deferred<Any?, Any?, Any?>).reject(null)
    }
}
