/*
 * Shows a full-screen list of rows with on/off switches keyed by values, and reports through a
 * jdeferred promise. Callers add rows, optionally set the back label, then call show. Progress
 * notifications carry the live value-to-switch map when the dialog is shown and on every toggle,
 * and dismissing the dialog resolves the promise with the values switched on.
 */
package com.ralrevio.virtualkeypad.dialogs

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.helpers.ViewHelper

import org.jdeferred.Deferred
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject

class MultiSelectDialog<T>(internal var context: Context) {
    var promise: Deferred<Collection<T>, Boolean, Map<T, Switch>> = DeferredObject()
    /**
     * Keyed by value, so adding the same value twice keeps only the later switch in the map; being
     * a HashMap, it does not keep the resolved values in add order.
     */
    internal var switches: MutableMap<T, Switch> = HashMap()

    internal var dialog = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    internal var inflater: LayoutInflater = LayoutInflater.from(context)

    internal var dialogLayout: View = inflater.inflate(R.layout.dialog_list, null)
    internal var list = ViewHelper.find<LinearLayout>(dialogLayout, R.id.list)

    init {
        ViewHelper.find<View>(dialogLayout, R.id.back_button).setOnClickListener {
            dialog.dismiss()
        }
        ViewHelper.keepViewAwake(dialog)

        // Resolve with the values whose switches are turned on
        dialog.setOnDismissListener {
            promise.resolve(switches.filter { it.value.isChecked }.map { it.key })
        }
    }

    fun add(value: T, active: Boolean, builder: ViewBuilder) {
        val item = builder(inflater, list)
        list.addView(item)

        val switch = ViewHelper.find<Switch>(item, R.id.on_switch)

        switches[value] = switch
        // The state is set before the listener is attached, so the initial state sends no
        // notification.
        switch.isChecked = active

        switch.setOnCheckedChangeListener { _, _ ->
            promise.notify(switches)
        }
    }

    fun setBack(parent: Int) {
        (dialogLayout.findViewById<View>(R.id.back_text) as TextView).setText(parent)
    }

    fun show(title: String): Promise<Collection<T>, Boolean, Map<T, Switch>> {
        ViewHelper.find<TextView>(dialogLayout, R.id.title).text = title
        dialog.setContentView(dialogLayout)

        try {
            dialog.show()
        } catch (exception: Exception) {
            // If the window cannot be shown, the promise is rejected with false and no progress is
            // sent.
            promise.reject(false)
            return promise
        }

        promise.notify(switches)

        return promise
    }
}
