/*
 * Shows a full-screen list of caller-built rows and settles a jdeferred promise once. Tapping a
 * row resolves with its value, the optional none button resolves with null, and closing the dialog
 * any other way rejects with null. Rows, the back label and the none button are set up before
 * show, which attaches the layout and opens the dialog.
 */
package com.ralrevio.virtualkeypad.dialogs

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.helpers.ViewHelper

import org.jdeferred.Deferred
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject

class SelectDialog<T>(internal var context: Context) {
    var promise: Deferred<T, Int, Int> = DeferredObject()

    internal var dialog = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    internal var inflater: LayoutInflater = LayoutInflater.from(context)

    internal var dialogLayout: View = inflater.inflate(R.layout.dialog_favorite_select, null)

    internal var list = ViewHelper.find<LinearLayout>(dialogLayout, R.id.favorite_list)
    internal var noneButton = ViewHelper.find<View>(dialogLayout, R.id.none_button)

    init {
        ViewHelper.keepViewAwake(dialog)

        ViewHelper.find<View>(dialogLayout, R.id.back_button).setOnClickListener {
            dialog.dismiss()
        }

        dialog.setOnDismissListener {
            // The resolving paths settle the promise before dismissing, so this check rejects only
            // when the dialog closes without a choice, such as through the back button.
            if (promise.isPending) promise.reject(null)
        }
    }

    fun add(builder: ViewBuilder, value: T) {
        val view = builder(inflater, list)

        view.setOnClickListener {
            promise.resolve(value)

            dialog.dismiss()
        }

        list.addView(view)
    }

    /**
     * parent is used as a string resource id for the back label.
     */
    fun setBack(parent: Int) {
        (dialogLayout.findViewById<View>(R.id.back_text) as TextView).setText(parent)
    }

    fun showNone() {
        noneButton.visibility = View.VISIBLE
        noneButton.setOnClickListener {
            promise.resolve(null)
            dialog.dismiss()
        }
    }

    fun show(title: String): Promise<T, Int, Int> {
        ViewHelper.find<TextView>(dialogLayout, R.id.select_title).text = title
        dialog.setContentView(dialogLayout)

        dialog.show()

        return promise
    }
}
