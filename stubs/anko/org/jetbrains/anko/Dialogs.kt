// Stand-in for Anko (org.jetbrains.anko, not served): alert {} over android.app.AlertDialog,
// and toast over android.widget.Toast.
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.Toast

interface AlertBuilder<out D : DialogInterface> {
    var titleResource: Int
    var message: CharSequence
    var customView: View
    fun positiveButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit)
    fun show(): D
}

private class AndroidAlertBuilder(ctx: Context) : AlertBuilder<AlertDialog> {
    private val builder = AlertDialog.Builder(ctx)

    /**
     * Reading titleResource or message here gives back the last value set, or its initial default;
     * in Anko these getters throw instead.
     */
    override var titleResource: Int = 0
        set(v) { field = v; builder.setTitle(v) }
    override var message: CharSequence = ""
        set(v) { field = v; builder.setMessage(v) }
    override var customView: View
        get() = writeOnly("customView")
        set(v) { builder.setView(v) }

    override fun positiveButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonTextResource) { dialog, _ -> onClicked(dialog) }
    }

    override fun show(): AlertDialog = builder.show()
}

fun Context.alert(init: AlertBuilder<DialogInterface>.() -> Unit): AlertBuilder<AlertDialog> =
    AndroidAlertBuilder(this).apply(init)

fun Context.alert(message: CharSequence): AlertBuilder<AlertDialog> =
    AndroidAlertBuilder(this).apply { this.message = message }

fun Context.alert(messageResource: Int, titleResource: Int? = null): AlertBuilder<AlertDialog> =
    AndroidAlertBuilder(this).apply { message = getText(messageResource); if (titleResource != null) this.titleResource = titleResource }

fun Context.toast(message: Int): Toast = Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }
fun Context.toast(message: CharSequence): Toast = Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }
