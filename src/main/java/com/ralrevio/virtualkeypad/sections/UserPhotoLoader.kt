/*
 * Fetches the photo for one item's id and puts it into the logo view, showing a spinner meanwhile.
 * The logo's view_key tag is compared with the item id before the image is set and before the
 * spinner is removed, so a logo whose tag has since changed to another id is not touched.
 */
package com.ralrevio.virtualkeypad.sections

import android.view.ViewGroup
import android.widget.ImageView

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.managers.PersonsManager
import com.ralrevio.virtualkeypad.managers.SpinnerManager
import com.ralrevio.virtualkeypad.views.CellID

import kotlin.jvm.internal.Ref

class UserPhotoLoader(
        private val logo: ImageView,
        private val section: UserSection,
        private val parent: ViewGroup,
        private val item: CellID,
        private val name: Ref.ObjectRef<*>,
        private val icons: Ref.ObjectRef<*>,
        private val person: Ref.ObjectRef<*>,
        private val usercode: Ref.ObjectRef<*>
) {
    
    suspend fun load() {
        try {
            SpinnerManager.spin(logo)
            val bytes = PersonsManager.getPhoto(item.id)
            // Only touch the logo if it still belongs to this item
            if (logo.getTag(R.id.view_key) == item.id && bytes != null) {
                logo.setImageBitmap(bytes)
            }

        } catch (e: Exception) {
            // A missing photo is not an error; the spinner is removed below
        } finally {
            // The tag is checked again here because it may have changed during the getPhoto call.
            if (logo.getTag(R.id.view_key) == item.id) {
                SpinnerManager.unspin(logo)
            }
        }
    }
    
}
