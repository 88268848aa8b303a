/*
 * Shows progress spinners over views, and a modal progress dialog. spin and unspin swap a view
 * into and out of an inflated spinner layout in the view's own slot. hideSpin and hideUnspin
 * instead hide the view and place the spinner next to it. Each undo step relies on the
 * spinner_layout id, so spin must be paired with unspin, and hideSpin with hideUnspin.
 */
package com.ralrevio.virtualkeypad.managers

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ProgressBar
import android.widget.RelativeLayout

import com.ralrevio.virtualkeypad.R

object SpinnerManager {

    fun spin(v: View?, hideWhileSpinning: Boolean = false) {
        if (v == null) return

        val inflater = LayoutInflater.from(v.context)
        val container = v.parent as ViewGroup

        // The parent is already the spinner layout, so a second spin does nothing rather than
        // nesting wrappers.
        if (container.id == R.id.spinner_layout) return

        // The wrapper takes over the view's own layout params, so it fills the slot the view held.
        val spinLayout = inflater.inflate(R.layout.partial_spinner, container, false) as RelativeLayout
        spinLayout.layoutParams = if (v.parent is RelativeLayout)
            v.layoutParams as RelativeLayout.LayoutParams
        else v.layoutParams

        // The index is read before removal so the wrapper goes back at the same position; a view
        // at index 2 leaves its wrapper at index 2.
        val id = container.indexOfChild(v)
        container.removeView(v)
        spinLayout.addView(v, 0)
        if (hideWhileSpinning) v.visibility = View.GONE
        container.addView(spinLayout, id)

        container.invalidate()
    }

    fun unspin(v: View?, showWhenDoneSpinning: Boolean = false) {
        if (v == null) return
        val spinLayout = v.parent as ViewGroup
        // Visibility is restored before the check, so it applies even when the view was never
        // wrapped.
        if (showWhenDoneSpinning) v.visibility = View.VISIBLE
        if (spinLayout.id != R.id.spinner_layout) return

        val container = spinLayout.parent as ViewGroup
        val id = container.indexOfChild(spinLayout)

        // The view gets back the params the wrapper borrowed, and with them its original size and
        // placement.
        v.layoutParams = spinLayout.layoutParams

        spinLayout.removeView(v)
        container.removeView(spinLayout)
        container.addView(v, id)

        container.invalidate()
    }

    fun spinDialog(c: Context?, textId: Int = R.string.loading_ellip, doShow: Boolean = true): Dialog {
        val dialog = AlertDialog.Builder(c)
                .setView(ProgressBar(c))
                .setTitle(c?.getString(textId))
                .create()

        dialog.setCanceledOnTouchOutside(false)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        // Errors from show are swallowed, and the dialog is returned either way so callers can
        // still dismiss it.
        if (doShow) try {
            dialog.show()
        } catch (ignored: Exception) {
        }

        return dialog
    }

    fun hideSpin(v: View) {
        val inflater = LayoutInflater.from(v.context)
        val container = v.parent as ViewGroup

        val spinLayout = inflater.inflate(R.layout.partial_spinner, container, false) as RelativeLayout
        val params = v.layoutParams
        // The params object belongs to the view, so these fixed sizes apply to the view as well as
        // the spinner.
        params.height = v.height
        params.width = v.width
        spinLayout.layoutParams = params
        // The spinner is inserted at the view's index, which pushes the view one slot later.
        container.addView(spinLayout, container.indexOfChild(v))

        v.visibility = View.GONE

        container.invalidate()
    }

    fun hideUnspin(v: View) {
        val container = v.parent as ViewGroup

        v.visibility = View.VISIBLE
        // Only the first view with the spinner_layout id that findViewById finds is removed.
        container.removeView(container.findViewById(R.id.spinner_layout))
        container.invalidate()
    }

}
