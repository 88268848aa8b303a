/*
 * Handles the negative button of a confirm dialog that carries a checkbox. The suspended caller is
 * resumed with Cancel holding the box's state, so a refusal still tells whether the box was
 * ticked.
 */
package com.ralrevio.virtualkeypad.helpers

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class ConfirmCheckboxNegativeListener(private val cont: Continuation<CheckDialogResult>,
                                               private val context: Context?, private val checkLayout: View,
                                               private val title: Any?, private val message: Any?,
                                               private val positive: Any?, private val checkBox: CheckBox,
                                               private val negative: Any?) : DialogInterface.OnClickListener {
    /**
     * isChecked is read at click time, so the result reflects the box exactly as the user left it.
     */
    override fun onClick(dialog: DialogInterface, which: Int) =
            cont.resume(CheckDialogResult.Cancel(checkBox.isChecked))
}
