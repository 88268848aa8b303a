/*
 * Handles the tap that grants app access to the person shown in a SiteUserOverviewActivity,
 * reading and writing only that activity's person, views and flags. Inside uiTryTo it takes one of
 * three paths. A saved person without a visible email is asked for an email first. A saved person
 * with an email reuses or creates the user tied to the current login. A person without an id is
 * asked for an email that becomes both the person's and the new user's. Every path that finishes
 * renders the app user and swaps the grant view for the revoke view, while cancelling a dialog
 * returns before any of that.
 */
package com.ralrevio.virtualkeypad

import android.view.View
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.TextDialogResult
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.managers.LoginManager

internal class AddUserClickListener(private val activity: SiteUserOverviewActivity) : View.OnClickListener {
    override fun onClick(v: View) {

        activity.uiTryTo {
            Logger.log(Logger.Level.ANALYTICS, "Users", "Added Virtual Keypad App User")

            // A non-null id marks a person already saved; otherwise the entered email has to fill
            // in the person too.
            if (activity.person?.id != null) {
                val visibleEmail = activity.person?.visibleEmail
                // A blank string is treated like a missing email, so "  " still opens the prompt.
                if (visibleEmail == null || visibleEmail.isBlank()) {

                    val result = DialogHelper.textDialog(activity, "", R.string.enter_email)
                    if (result is TextDialogResult.Okay) {
                        activity.emailView.setText(result.string.toString())
                        activity.emailSection.visibility = View.VISIBLE
                        val user = activity.makeUser().also {
                            it.email = result.string.toString()
                        }
                        activity.person?.usersList?.add(user)
                    } else return@uiTryTo
                } else {
                    activity.emailView.setText(visibleEmail)
                    activity.emailSection.visibility = View.VISIBLE
                    // Looks for the entry whose accessibleId matches the logged-in user's.
                    var user = activity.person?.getUsers()?.firstOrNull {
                        it.accessibleId == LoginManager.getCurrentUser()?.accessibleId
                    }
                    if (user == null) {
                        user = activity.makeUser()
                        activity.person?.usersList?.add(user)
                    } else {
                        // An existing entry is passed to makeUser instead of being added again, so
                        // the list gets no duplicate.
                        activity.makeUser(user)
                    }
                }
            } else {
                val result = DialogHelper.textDialog(activity, "", R.string.enter_email)
                if (result is TextDialogResult.Okay) {
                    activity.person?.email = result.string.toString()
                    activity.person?.visibleEmail = result.string.toString()

                    var user = activity.makeUser().also {
                        it.email = result.string.toString()
                    }

                    activity.emailView.setText(user.email)
                    activity.emailSection.visibility = View.VISIBLE
                    // ChangeEmailClickListener reads this flag and leaves out the reset-password
                    // option while it is true.
                    activity.personFirstSet = true
                    activity.fNameView.setText(activity.person?.firstName)
                    activity.lNameView.setText(activity.person?.lastName)

                    activity.person?.usersList?.add(user)
                } else return@uiTryTo
            }

            activity.renderAppUser()
            activity.emailSection.visibility = View.VISIBLE
            activity.revokeAccessView.visibility = View.VISIBLE
            activity.grantAccessView.visibility = View.GONE
        }
    }
}
