/*
 * Shows a menu for the user overview's email section that always offers an email change. It also
 * offers a password reset when the person has an id and a visible email. A new email appears in
 * the view at once, but the person update is only stored in appAccessPromise, not sent here.
 */
package com.ralrevio.virtualkeypad

import android.view.View
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.TextDialogResult
import com.ralrevio.virtualkeypad.managers.PersonsManager
import com.ralrevio.virtualkeypad.managers.UserManager

class EmailSectionClickListener(private val activity:UserOverviewActivity) : View.OnClickListener {
    override fun onClick(view: View) {

        // Nothing is offered while personFirstSet is true.
        if (activity.personFirstSet) return

        val options = arrayListOf<Int>(R.string.change_email)
        activity.uiTryTo {
            if (activity.person?.id != null && activity.person?.visibleEmail != null && !activity.personFirstSet) {
                options.add(R.string.reset_password)
            }
            val res = DialogHelper.selectDialogOption(
                activity,
                "",
                options.toTypedArray())

            when (res) {
                R.string.change_email -> {
                    val res = DialogHelper.textDialog(
                        activity,
                        activity.person?.visibleEmail ?: "",
                        R.string.enter_email)
                    if (res is TextDialogResult.Okay) {
                        activity.emailView.setText(res.string.toString())
                        // The entered text is captured in the deferred update. Person and its id
                        // must be non-null when it runs, or the non-null assertions throw.
                        activity.appAccessPromise = {
                            activity.person?.email = res.string.toString()
                            PersonsManager.update(activity.person?.id!!, activity.person!!)
                        }
                    }
                }
                R.string.reset_password -> {
                    // Unlike an email change, the reset request goes out immediately, and the
                    // alert is shown once it returns.
                    UserManager.resetPassword(activity.person?.visibleEmail)
                    DialogHelper.alert(activity, R.string.password_email_sent)
                }
                else -> {
                }
            }
        }
    }
}
