package com.ralrevio.virtualkeypad.dialogs

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.helpers.ViewHelper
import org.jetbrains.anko.find
import org.jdeferred.Deferred
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject

/**
 * A custom dialog prompted to the user with a list of selectable options with switches.
 *
 * For the sake of simplicity the promise concept is reused here: every toggled switch is reported
 * as progress, and the promise resolves with the selected items when the dialog is dismissed. It
 * rejects if the dialog could not be shown. No check is done to ensure that the dialog and the
 * promise are not called multiple times.
 */
class DependentMultiSelectDialog<T>(internal var context: Context) {
    /**
     * Progress reports each user toggle as (key, isChecked). The result is the keys checked at
     * dismissal. A failed show rejects with false.
     */
    var promise: Deferred<Collection<T>, Boolean, Pair<T, Boolean>> = DeferredObject()
    internal var switches: MutableMap<T, Switch> = HashMap()
    internal var dialog = Dialog(context,
            android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    internal var inflater: LayoutInflater = LayoutInflater.from(context)
    internal var dialogLayout: View = inflater.inflate(R.layout.dialog_list, null)
    internal var list = dialogLayout.find<LinearLayout>(R.id.list)

    init {
        dialogLayout.find<View>(R.id.back_button).setOnClickListener {
            dialog.dismiss()
        }
        ViewHelper.keepViewAwake(dialog)

        dialog.setOnDismissListener {
            // Any dismissal, including the back button, resolves with the keys whose switch is
            // checked. Order follows HashMap iteration, not the order items were added.
            promise.resolve(switches.filter { it.value.isChecked }.map { it.key })
        }
    }

    /**
     * Adds an item to the list.
     *
     * @param key The object which a selection is for
     * @param active Whether the checkbox should initially be active
     * @param builder A function which will be used to construct the view
     */
    fun add(key: T, active: Boolean, builder: (LayoutInflater, ViewGroup?) -> View) {
        // The list is passed only as the parent for layout params. The builder must return a view
        // with no parent, because addView follows.
        val itemView = builder(inflater, list)
        list.addView(itemView)
        // Each item view must contain a Switch with id on_switch.
        val checkSwitch = itemView.find<Switch>(R.id.on_switch)
        // Adding the same key again replaces its switch here, so only the newest row counts toward
        // the result.
        switches[key] = checkSwitch
        // The state is set before the listener is attached, so the initial value is never reported
        // as progress.
        checkSwitch.isChecked = active

        checkSwitch.setOnCheckedChangeListener { _, isChecked ->
            promise.notify(Pair(key, isChecked))
        }
    }

    /**
     * parent is a string resource id shown as the back label.
     */
    fun setBack(parent: Int) {
        (dialogLayout.findViewById(R.id.back_text) as TextView).setText(parent)
    }

    /**
     * Show this dialog while returning the promise. The promise will reject if it was not able to
     * be displayed.
     *
     * @param title The title of the dialog
     * @return The same promise that is defined in this dialog.
     */
    fun show(title: String): Promise<Collection<T>, Boolean, Pair<T, Boolean>> {
        dialogLayout.find<TextView>(R.id.title).text = title
        dialog.setContentView(dialogLayout)
        try {
            dialog.show()
        } catch (e: Exception) {
            promise.reject(false)
        }
        return promise
    }

    fun setChecked(key: T, checked: Boolean) {
        // The listener is muted while the state is changed, so programmatic updates are not
        // reported as progress. It is then restored.
        switches[key]?.setOnCheckedChangeListener { _, _ -> }
        switches[key]?.isChecked = checked
        switches[key]?.setOnCheckedChangeListener { _, isChecked ->
            promise.notify(Pair(key, isChecked))
        }

    }

}
