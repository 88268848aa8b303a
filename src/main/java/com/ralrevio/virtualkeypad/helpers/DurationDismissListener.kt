/*
 * Rejects the minutes deferred with 0 when the dialog goes away before it is settled; isPending
 * skips deferreds that are already resolved.
 */
package com.ralrevio.virtualkeypad.helpers

import android.content.DialogInterface
import org.jdeferred.Deferred
import org.joda.time.Minutes

@Suppress("UNCHECKED_CAST")
internal class DurationDismissListener(private val d: Deferred<Minutes, *, *>) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        if (d.isPending) (d as Deferred<Minutes, Any?, Any?>).reject(0)
    }
}
