/*
 * Resolves the deferred with this listener's icon string on click; it closes no dialog itself.
 */
package com.ralrevio.virtualkeypad.helpers

import android.view.View

import org.jdeferred.Deferred

internal class IconDialogSelectListener(private val d:Deferred<String, *, *>, private val icon:String) : View.OnClickListener {
    override fun onClick(p0: View?) {
        d.resolve(icon)
    }
}
