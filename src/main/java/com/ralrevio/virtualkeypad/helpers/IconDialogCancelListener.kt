package com.ralrevio.virtualkeypad.helpers

import android.view.View

import org.jdeferred.impl.DeferredObject

internal class IconDialogCancelListener(private val d:DeferredObject<Any?, Any?, Any?>) : View.OnClickListener {
    override fun onClick(p0: View?) {
        // Only rejects with null; this listener does not dismiss the dialog.
        d.reject(null)
    }
}
