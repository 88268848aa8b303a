/*
 * Resolves the deferred with true on a button click, whatever button index arrives.
 */
package com.ralrevio.virtualkeypad.helpers

import android.content.DialogInterface

import org.jdeferred.Deferred

internal class HtmlConfirmListener(private val d:Deferred<Boolean, *, *>) : DialogInterface.OnClickListener {
    override fun onClick(p0: DialogInterface?, p1: Int) {
        d.resolve(true)
    }
}
