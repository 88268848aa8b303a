/*
 * On click, resolves the deferred with this listener's door, then dismisses the dialog.
 */
package com.ralrevio.virtualkeypad.helpers

import android.app.Dialog
import android.view.View

import com.ralrevio.virtualkeypad.models.Door

import org.jdeferred.Deferred

internal class DoorSelectListener(
    private val d: Deferred<Door, *, *>,
    private val door: Door,
    private val dialog: Dialog,

) : View.OnClickListener {
    override fun onClick(p0: View?) {
        // Resolving comes first, so anything reacting to the dismiss finds the deferred already
        // settled.
        d.resolve(door)
        dialog.dismiss()
    }
}
