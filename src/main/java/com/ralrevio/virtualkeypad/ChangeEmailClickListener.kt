/*
 * Opens an options dialog for the person's account and acts on the choice. The list always offers
 * change email, make admin and make standard. Reset password is added only for a saved person with
 * a visible email whose personFirstSet is false. selectDialogOption returns the chosen string
 * resource id, which picks the branch.
 */
package com.ralrevio.virtualkeypad

import android.view.View
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.TextDialogResult
import com.ralrevio.virtualkeypad.managers.UserManager

internal class ChangeEmailClickListener(private val activity: SiteUserOverviewActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        val myList = arrayListOf(R.string.change_email)

        activity.uiTryTo {
            if (activity.person?.id != null) {
                if (activity.person?.visibleEmail != null && !activity.personFirstSet) {
                    myList.add(R.string.reset_password)
                }
            }

            myList.add(R.string.make_admin)
            if (myList.contains(R.string.make_admin))
                myList.add(R.string.make_standard)

            var res = DialogHelper.selectDialogOption(activity, "", myList.toTypedArray<Any>())

            if (res == R.string.change_email) {
                // The prompt is prefilled with the current visible email, or empty when there is
                // none.
                val email = activity.person?.visibleEmail ?: ""
                val result = DialogHelper.textDialog(
                    activity,
                    email,
                    R.string.enter_email
                )
                if (result is TextDialogResult.Okay) {
                    activity.emailView.setText(result.string.toString())
                    // Only email is written here, while the reset-password branch reads
                    // visibleEmail.
                    activity.person?.email = result.string.toString()
                }
            } else if (res == R.string.reset_password) {
                UserManager.resetPassword(activity.person?.visibleEmail)
                DialogHelper.alert(activity, R.string.password_email_sent)
            } else if (res == R.string.make_admin) {
                activity.isAdmin = true
                activity.renderAppUser()
            } else if (res == R.string.make_standard) {
                activity.isAdmin = false
                activity.renderAppUser()
            }
        }
    }
}
