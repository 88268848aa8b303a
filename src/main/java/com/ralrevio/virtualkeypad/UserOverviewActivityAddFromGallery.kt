/*
 * Starts an image picker over external media and marks the activity as hosting; the pick returns
 * under the load-picture request code.
 */
package com.ralrevio.virtualkeypad

import android.content.Intent
import android.provider.MediaStore

class UserOverviewActivityAddFromGallery (private val activity: UserOverviewActivity) : () -> Unit {
    override operator fun invoke() {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        activity.startActivityForResult(intent, ApplicationActivity.REQUEST_LOAD_PICTURE)
        activity.hosting = true
    }
}
