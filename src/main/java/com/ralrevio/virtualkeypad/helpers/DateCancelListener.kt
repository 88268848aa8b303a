/*
 * Rejects the date deferred with null on cancel, so its fail callbacks fire with no reason.
 */
package com.ralrevio.virtualkeypad.helpers

import android.content.DialogInterface
import org.jdeferred.Deferred
import org.joda.time.DateTime

/**
 * The cast widens the star-projected failure type so that reject accepts null.
 */
@Suppress("UNCHECKED_CAST")
internal class DateCancelListener(private val deferred: Deferred<DateTime, *, *>) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) {
        (deferred as Deferred<DateTime, Any?, Any?>).reject(null)
    }
}
