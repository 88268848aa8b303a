/*
 * On click, resolves the deferred with this listener's output, then dismisses the dialog.
 */
package com.ralrevio.virtualkeypad.helpers

import android.app.Dialog
import android.view.View

import com.ralrevio.virtualkeypad.models.ControlSystemOutput

import org.jdeferred.impl.DeferredObject

internal class OutputSelectListener(
    private val d: DeferredObject<ControlSystemOutput, *, *>,
    private val output: ControlSystemOutput,
    private val dialog: Dialog,

) : View.OnClickListener {
    override fun onClick(p0: View?) {
        // Resolving comes first, so anything reacting to the dismiss finds the deferred already
        // settled with this output.
        d.resolve(output)
        dialog.dismiss()
    }
}
