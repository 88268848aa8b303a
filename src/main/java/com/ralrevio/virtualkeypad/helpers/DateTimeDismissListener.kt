/*
 * Rejects the date-time deferred with 0 when the dialog is dismissed unsettled; the Now and OK
 * listeners resolve before dismissing, and isPending skips those.
 */
package com.ralrevio.virtualkeypad.helpers

import android.content.DialogInterface
import org.jdeferred.Deferred
import org.joda.time.DateTime

@Suppress("UNCHECKED_CAST")
internal class DateTimeDismissListener(private val deferred: Deferred<DateTime, *, *>) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        if (deferred.isPending) (deferred as Deferred<DateTime, Any?, Any?>).reject(0)
    }
}
