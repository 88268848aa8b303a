/*
 * Click handler that dismisses the dialog given at construction, whichever view was clicked.
 */
package com.ralrevio.virtualkeypad.sections

import android.app.Dialog
import android.view.View

class DismissClickListener(
        private val dialog: Dialog
) : View.OnClickListener {
    
    override fun onClick(view: View) {
        dialog.dismiss()
    }
    
    
}
