/*
 * Shows a platform list dialog of text options, each paired with a value, and returns a promise
 * for the choice. Each show call builds a fresh promise that resolves with the value at the tapped
 * row's index, or rejects with null when the dialog is cancelled.
 */
package com.ralrevio.virtualkeypad.dialogs

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window

import org.jdeferred.Deferred
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject

class OptionDialog<T>(internal var context: Context) {
    var promise: Deferred<T, Int, Int> = DeferredObject()

    internal var options: MutableList<String> = mutableListOf()
    /**
     * Kept index-aligned with options, so the tapped row index picks the matching value.
     */
    internal var values: MutableList<T> = mutableListOf()

    fun add(text: String, value: T) {
        options.add(text)
        values.add(value)
    }

    @JvmOverloads
    fun show(title: String? = null): Promise<T, Any, Any> {
        val promise = DeferredObject<T, Any, Any>()
        val builder = AlertDialog.Builder(context)

        builder.setTitle(title)
        builder.setItems(options.toTypedArray()) { _, which ->
            promise.resolve(values[which])
        }
        builder.setOnCancelListener {
            promise.reject(null)
        }

        val dialog = builder.create()

        if (title == null) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        }

        dialog.show()

        return promise
    }

    interface ViewBuilder {
        fun build(inflater: LayoutInflater, parent: ViewGroup): View
    }
}
