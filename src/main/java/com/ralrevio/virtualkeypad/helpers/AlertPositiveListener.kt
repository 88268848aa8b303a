/*
 * Resolves the given deferred with true on a positive click; the dialog and the button index are
 * both ignored.
 */
package com.ralrevio.virtualkeypad.helpers

import android.content.DialogInterface
import org.jdeferred.impl.DeferredObject

internal class AlertPositiveListener(private val deferred: DeferredObject<Boolean, *, *>) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        deferred.resolve(true)
    }
}
