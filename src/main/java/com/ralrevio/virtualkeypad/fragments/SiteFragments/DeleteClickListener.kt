/*
 * Asks the user to confirm deleting a credential. On approval, it flags the credential and each of
 * its user codes for deletion, then passes the credential to the delete callback.
 */
package com.ralrevio.virtualkeypad.fragments.SiteFragments

import android.view.View
import com.ralrevio.virtualkeypad.DeleteCallback
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.apache.commons.lang3.text.StrSubstitutor

internal class DeleteClickListener(
    private val controller: SiteUserEditController,
    private val deleteCallback: DeleteCallback
) : View.OnClickListener {
    override fun onClick(view: View) {
        // The confirmation is a suspend call, so it runs inside a main-thread coroutine.
        MainScope().launch(Dispatchers.Main) {
            if (DialogHelper.confirm(
                    controller.context, StrSubstitutor(hashMapOf("name" to controller.layout.context.getString(
                    R.string.credential
                ))).replace(controller.context.getString(
                    R.string.confirm_delete
                ))
                )
            ) {
                controller.credential.doDelete = true
                // The codes are flagged along with the credential, so the callback receives one
                // fully marked object.
                controller.credential.userCodes.forEach {
                    it.doDelete = true
                }

                deleteCallback.doDelete(controller.credential)
            }
        }
    }
}
