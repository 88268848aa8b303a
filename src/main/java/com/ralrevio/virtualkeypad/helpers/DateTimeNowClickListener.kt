/*
 * Resolves with the current moment, then dismisses, so a pending-guarded dismiss handler finds the
 * deferred already settled.
 */
package com.ralrevio.virtualkeypad.helpers

import android.app.Dialog
import android.view.View
import org.jdeferred.Deferred
import org.joda.time.DateTime

internal class DateTimeNowClickListener(private val deferred: Deferred<DateTime, *, *>,
                                        private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View) {
        deferred.resolve(DateTime.now())
        dialog.dismiss()
    }
}
