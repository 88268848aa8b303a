/*
 * Opens a date picker that starts at the credential's expiration date, or today when none is set,
 * and stores the chosen date back before re-rendering.
 */
package com.ralrevio.virtualkeypad.fragments.SiteFragments

import android.view.View
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import java.util.Date
import org.joda.time.DateTime

internal class ExpirationDateClickListener(private val controller: SiteUserEditController) : View.OnClickListener {
    override fun onClick(view: View) {
        DialogHelper.dateDialog(controller.context,
            DateTime(controller.credential?.expirationDate ?: Date())).done {
            controller.credential.expirationDate = it.toDate()
            controller.render()
        }
    }
}
