/*
 * Combines the minute and second picker values into one Joda Seconds total, resolves the deferred
 * with it and closes the dialog.
 */
package com.ralrevio.virtualkeypad.helpers

import android.app.Dialog
import android.view.View
import android.widget.NumberPicker

import org.jdeferred.Deferred
import org.joda.time.Minutes
import org.joda.time.Seconds

internal class DurationDialogSecondsConfirmListener(private val minutePicker:NumberPicker,
                                                    private val secondsPicker:NumberPicker,
                                                    private val d:Deferred<Seconds, *, *>,
                                                    private val dialog:Dialog) : View.OnClickListener {
    override fun onClick(p0: View?) {
        val minutes     = Minutes.minutes(minutePicker.value)
        val seconds     = Seconds.seconds(secondsPicker.value)

        // Minutes are turned into seconds before adding, so pickers at 2 and 30 resolve to 150
        // seconds.
        d.resolve(minutes.toStandardSeconds().plus(seconds))
        dialog.dismiss()
    }
}
