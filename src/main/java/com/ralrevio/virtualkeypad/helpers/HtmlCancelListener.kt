/*
 * Resolves the deferred with false when the dialog is cancelled, so cancelling counts as
 * declining.
 */
package com.ralrevio.virtualkeypad.helpers

import android.content.DialogInterface

import org.jdeferred.Deferred

internal class HtmlCancelListener(private val d:Deferred<Boolean, *, *>) : DialogInterface.OnCancelListener {
    override fun onCancel(p0: DialogInterface?) {
        d.resolve(false)
    }
}
