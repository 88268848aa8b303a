/*
 * Shows a two-item photo dialog and starts the camera or gallery flow on the activity.
 */
package com.ralrevio.virtualkeypad

import android.view.View
import com.ralrevio.virtualkeypad.helpers.DialogHelper

internal class PhotoClickListener(private val activity: SiteUserOverviewActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.uiTryTo {
            val myList = ArrayList<String>()
            myList.add(activity.getString(R.string.take_photo))
            myList.add(activity.getString(R.string.choose_photo))

            val res = DialogHelper.selectDialog(activity, "", myList.toTypedArray())
            // Indices follow the list order, with 0 meaning take photo and 1 meaning choose photo,
            // and any other result does nothing.
            if (res == 0) {
                activity.addFromCamera()
            } else if (res == 1) {
                activity.addFromGallery()
            }
        }
    }
}
