/*
 * Lists rooms through a RoomSection and adds a room by first getting a photo, either taken with
 * the camera or picked from the gallery. addRoom asks which source to use and starts the matching
 * activity behind a permission check. For the camera it records the target file in photoFile.
 * onActivityResult then turns either that file or the picker's returned URI into a room through
 * RoomActivity.create. The menu offers add, edit, delete and reorder; edit and delete only switch
 * the section's action mode, and refresh reloads through RoomsManager.
 */
package com.ralrevio.virtualkeypad.tabs

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.ralrevio.virtualkeypad.ApplicationActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.RoomActivity
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.FavoriteManager
import com.ralrevio.virtualkeypad.managers.RoomsManager
import com.ralrevio.virtualkeypad.sections.RoomSection
import com.ralrevio.virtualkeypad.sections.Section
import java.io.File

class RoomsTab : SectionTab() {
    override val doRefresh = true
    /**
     * The file the camera writes into. It is set in addRoom before the capture starts and read
     * back in onActivityResult, where the photo is taken from this file rather than from the
     * returned intent.
     */
    private var photoFile: File? = null

    override fun name(): String = VirtualKeypadApplication.instance.getString(R.string.rooms)
    override fun icon(): String = VirtualKeypadApplication.instance.getString(R.string.dmpicon_squares)
    // Hot spots run favorites and Z-Wave devices, so rooms follow the favorites' availability.
    override fun available() = ControlSystemsManager.connected && FavoriteManager.available()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The section needs the host activity, so it is built once the fragment is attached rather
        // than at construction.
        section = RoomSection(activity, true)
    }

    override fun setMenu() {
        // addRoom suspends on its choice dialog, so it runs through uiTryTo; edit and delete only
        // set the section's action.
        controller.add(getString(R.string.add)) { uiTryTo { addRoom() } }
        controller.add(getString(R.string.edit)) { setAction(Section.Action.EDIT) }
        controller.add(getString(R.string.delete)) { setAction(Section.Action.DELETE) }
        addReorder()
    }

    // A new room starts from a photo, taken or picked
    private suspend fun addRoom() {
        // selectDialog gives the chosen index: 0 for take photo, 1 for choose photo. A null
        // result, such as a dismissed dialog, matches neither branch and nothing happens.
        val choice = DialogHelper.selectDialog(activity, getString(R.string.rooms),
                arrayOf(getString(R.string.take_photo), getString(R.string.choose_photo)))
        when (choice) {
            // Taking a photo is gated on CAMERA and choosing one on READ_EXTERNAL_STORAGE; each
            // block starts its activity only from inside require.
            0 -> require(arrayOf(android.Manifest.permission.CAMERA)) {
                // A fresh file in the cache directory with the room prefix and .jpg suffix; a new
                // one is made on every camera pick.
                val file = File.createTempFile("room", ".jpg", activity.cacheDir)
                photoFile = file
                // The camera app gets a content URI from the FileProvider whose authority is the
                // package name plus .fileprovider. That authority must match a provider declared
                // for the app, or getUriForFile throws.
                val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)
                startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri),
                        ApplicationActivity.REQUEST_TAKE_PICTURE)
                activity.hosting = true
            }
            1 -> require(arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                startActivityForResult(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                        ApplicationActivity.REQUEST_LOAD_PICTURE)
                activity.hosting = true
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled or failed results end here, so no room is created.
        if (resultCode != Activity.RESULT_OK) return
        val uri: Uri? = when (requestCode) {
            // The camera result becomes a file URI for the recorded file, not the content URI
            // handed to the camera. The gallery result carries its URI in data. An unknown request
            // code, a missing photoFile or empty data gives null, and nothing opens.
            ApplicationActivity.REQUEST_TAKE_PICTURE -> photoFile?.let { Uri.fromFile(it) }
            ApplicationActivity.REQUEST_LOAD_PICTURE -> data?.data
            else -> null
        }
        uri ?: return
        uiTryTo { RoomActivity.create(activity, uri) }
    }

    override suspend fun refresh() {
        RoomsManager.refresh()
    }

    companion object {
        fun key(): String = "Rooms"
    }
}
