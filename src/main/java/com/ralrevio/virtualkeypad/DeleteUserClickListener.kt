/*
 * Handles the delete button on the user edit screen: it asks for confirmation naming the user,
 * then marks the code for deletion and ends the activity with an OK result.
 */
package com.ralrevio.virtualkeypad

import android.app.Activity
import android.content.Intent
import android.view.View
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import org.apache.commons.lang3.text.StrSubstitutor

class DeleteUserClickListener(private val activity: UserEditActivity) : View.OnClickListener {

    override fun onClick(v: View) {
        val userEdit = activity
        userEdit.uiTryTo {
            // Whichever code the activity holds is used, preferring xtUserCode when both are set.
            val userCode =
                userEdit.xtUserCode ?: userEdit.xrUserCode
            val confirmWholeText =
                activity.getString(R.string.confirm_delete)
            val map = HashMap<String, Any?>()
            map["name"] = userCode!!.name
            // StrSubstitutor replaces each ${name} placeholder in the prompt with the user's name.
            val sub = StrSubstitutor(map)
            val confirmText = sub.replace(confirmWholeText)
            val confirm = DialogHelper.confirm(
                userEdit,
                confirmText
            )
            // Declining leaves the activity open and the code unchanged.
            if (confirm) {
                userCode?.doDelete = true
                val data = Intent()
                data.putExtra("new", userEdit.create)
                data.putExtra("userCode", userCode)
                data.putExtra("originalUserCode", userEdit.originalUserCode)
                data.putExtra("credential", userEdit.credential)
                userEdit.setResult(Activity.RESULT_OK, data)
                userEdit.finish()
            }
        }
    }
}
