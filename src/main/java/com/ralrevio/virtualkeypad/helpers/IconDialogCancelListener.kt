/*
 * On click, casts the star-typed deferred so reject can be called, and rejects it with null.
 */
package com.ralrevio.virtualkeypad.helpers

import android.view.View

import org.jdeferred.Deferred

internal class IconDialogCancelListener(private val d:Deferred<*, *, *>) : View.OnClickListener {
    override fun onClick(p0: View?) {
        (d as Deferred<Any?, Any?, Any?>).reject(null)
    }
}
