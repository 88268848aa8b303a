/*
 * Handles a user's delete button: a linked user only gets a warning, while any other user is
 * deleted once the person confirms, with the logo swapped for a spinner during the work. The
 * delete and the section refresh run in the first block passed to section.uiTryTo, paired with a
 * second block that restores the logo.
 */
package com.ralrevio.virtualkeypad.sections

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.StringHelper
import com.ralrevio.virtualkeypad.managers.SpinnerManager
import com.ralrevio.virtualkeypad.views.CellID

import kotlin.jvm.internal.Ref

class UserDeleteClickListener(
        private val deleteButton: Button,
        private val isLinked: Ref.BooleanRef,
        private val logo: ImageView,
        private val section: UserSection,
        private val parent: ViewGroup,
        private val item: CellID,
        private val name: Ref.ObjectRef<*>,
        private val icons: Ref.ObjectRef<*>,
        private val person: Ref.ObjectRef<*>,
        private val usercode: Ref.ObjectRef<*>
) : View.OnClickListener {
    
    override fun onClick(view: View) {
        // isLinked is a shared reference, so this reads its value at click time, not at
        // construction.
        if (isLinked.element) {
            DialogHelper.alert(deleteButton.context, R.string.linked_user_warning)
        } else {
            section.uiTryTo(
                    {
                        val confirmed = DialogHelper.confirm(
                                parent.context,
                                StringHelper.confirmDelete(
                                        parent.context,
                                        name.element as String? ?: deleteButton.context.getString(R.string.user)))
                        
                        // Declining returns before the spinner starts, so the logo is left
                        // untouched.
                        if (!confirmed) return@uiTryTo
                        
                        SpinnerManager.spin(logo)
                        logo.visibility = View.INVISIBLE
                        
                        section.delete(item)
                        section.collect()
                        
                    },
                    {
                        // Reverses the spinner and hiding done in the first block.
                        logo.visibility = View.VISIBLE
                        SpinnerManager.unspin(logo)
                    })
        }
    }
    
}
