/*
 * Launches the camera to capture a photo into the activity's temporary file, which the camera app
 * reaches through a FileProvider URI. Sets the hosting flag once capture starts, and clears it
 * when no camera app exists.
 */
package com.ralrevio.virtualkeypad

import android.content.ActivityNotFoundException
import android.content.Intent
import android.provider.MediaStore

import androidx.core.content.FileProvider

class UserOverviewActivityAddFromCamera (private val activity: UserOverviewActivity) : () -> Unit {
    override operator fun invoke() {
        // tempFile must be set before invoking, or the !! throws.
        val imageUri = FileProvider
            .getUriForFile(activity, activity.packageName + ".fileprovider", activity.tempFile!!)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        try {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
            activity.startActivityForResult(intent, ApplicationActivity.REQUEST_TAKE_PICTURE)
            activity.hosting = true
        } catch (e: ActivityNotFoundException) {
            activity.hosting = false
        }
    }
}
