/*
 * Resolves the deferred with false on a button click, the same outcome as cancelling.
 */
package com.ralrevio.virtualkeypad.helpers

import android.content.DialogInterface

import org.jdeferred.Deferred

internal class HtmlNegativeListener(private val d:Deferred<Boolean, *, *>) : DialogInterface.OnClickListener {
    override fun onClick(p0: DialogInterface?, p1: Int) {
        d.resolve(false)
    }
}
