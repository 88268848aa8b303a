/*
 * Shows a two-choice dialog (take or choose a photo) and starts the matching photo path on the
 * owning activity, all run inside its uiTryTo wrapper.
 */
package com.ralrevio.virtualkeypad

import android.view.View
import com.ralrevio.virtualkeypad.helpers.DialogHelper

internal class AddPhotoClickListener(private val activity: UserOverviewActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        val modes = ArrayList<String>()
        modes.add(activity.getString(R.string.take_photo))
        modes.add(activity.getString(R.string.choose_photo))
        activity.uiTryTo({
            val which = DialogHelper.selectDialog(activity, "", modes.toTypedArray())
            // Indices follow the order the labels were added; any other result does nothing.
            if (which == 0) {
                activity.addFromCamera()
            } else if (which == 1) {
                activity.addFromGallery()
            }
        })
    }
}
