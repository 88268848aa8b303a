/*
 * Sets up app access for the person on a user overview screen, then switches that screen to show
 * revoke access instead of grant access. No branch creates a user or grants a panel on the spot.
 * Each one fills the email or name views and stores a callback in appAccessPromise, which takes an
 * okay value, for later use. A person with an id is handled directly. Without one, the user picks
 * an existing app user or enters an email for a new one. Everything runs inside uiTryTo, and any
 * early return skips the final view changes.
 */
package com.ralrevio.virtualkeypad

import android.view.View
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.TextDialogResult
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.PersonsManager
import com.ralrevio.virtualkeypad.managers.UserManager

internal class AddAppUserListener(private val activity: UserOverviewActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        Logger.log(Logger.Level.ANALYTICS, "Users", "Added Virtual Keypad App User")
        activity.uiTryTo {
            if (activity.person?.id != null) {
                val email = activity.person?.visibleEmail
                if (activity.person == null || email.isNullOrBlank()) {
                    // A person with an id but no visible email is asked for one, and the typed
                    // address is set on the user the callback creates.
                    val response = DialogHelper.textDialog(activity, title = R.string.enter_email)
                    // Any result other than Okay, such as a cancel, returns before the views or
                    // appAccessPromise change.
                    if (response !is TextDialogResult.Okay) {
                        return@uiTryTo
                    }
                    activity.emailView.setText(response.string.toString())
                    activity.emailSection.visibility = View.VISIBLE
                    activity.appAccessPromise = { okay ->
                        val user = activity.makeUser(activity.person, okay)
                        user.email = response.string.toString()
                        UserManager.uiCreate(user, false)
                    }
                } else {
                    activity.emailView.setText(activity.person?.visibleEmail)
                    activity.emailSection.visibility = View.VISIBLE
                    // If an app user is already linked to this person, that first match is reused
                    // through GivePanelAccessAction instead of creating another user.
                    val existing = UserManager.users.find { it.personId == activity.person?.id }
                    if (existing != null) {
                        activity.appAccessPromise = GivePanelAccessAction(existing)
                    } else {
                        activity.appAccessPromise = { okay ->
                            val user = activity.makeUser(activity.person, okay)
                            UserManager.uiCreate(user, true)
                        }
                    }
                }
            } else {
                // The result is the index of the chosen option, so 0 means choose and 1 means
                // create, and any other result returns without changes.
                val which = DialogHelper.selectDialog(
                    activity, R.string.app_access, arrayOf(
                        R.string.choose_app_user,
                        R.string.create_app_user
                    )
                )
                when (which) {
                    0 -> {
                        // Users and their emails share one order, so the picked index maps
                        // straight back, e.g. choosing the second email selects existingUsers[1].
                        val existingUsers = UserManager.users.map { it.person }
                        val existingUserEmails = existingUsers.map { it?.visibleEmail }
                        val index = DialogHelper.selectDialog(
                            activity,
                            R.string.choose_app_user,
                            existingUserEmails.toTypedArray()
                        )
                            ?: return@uiTryTo
                        activity.person = existingUsers[index]
                        activity.personFirstSet = true
                        activity.fNameView.setText(activity.person?.firstName)
                        activity.lNameView.setText(activity.person?.lastName)
                        activity.emailView.setText(activity.person?.visibleEmail)
                        activity.emailSection.visibility = View.VISIBLE
                        // The callback reads activity.person when it runs and gives the current
                        // control system's panel to every user with that person's id.
                        activity.appAccessPromise = { okay ->
                            UserManager.users
                                .filter { it.personId == activity.person?.id }
                                .forEach {
                                    UserManager.givePanel(it, ControlSystemsManager.currentSystem?.id!!)
                                }
                        }
                    }
                    1 -> {
                        val response =
                            DialogHelper.textDialog(activity, "", R.string.enter_email)
                        if (response !is TextDialogResult.Okay) {
                            return@uiTryTo
                        }
                        activity.emailView.setText(response.string.toString())
                        activity.emailSection.visibility = View.VISIBLE
                        activity.personFirstSet = true
                        // The email is read from emailView when the callback runs, not from the
                        // dialog result, and the name fields are filled from the created user's
                        // person.
                        activity.appAccessPromise = { okay ->
                            val user = activity.makeUser(null, okay)
                            user.email = activity.emailView.text.toString()
                            val createdUser = UserManager.uiCreate(user, false)
                            PersonsManager.get(createdUser.personId)
                            activity.person = createdUser.person
                            activity.fNameView.setText(activity.person?.firstName)
                            activity.lNameView.setText(activity.person?.lastName)
                        }
                        activity.renderAppUser()
                    }
                    else -> {
                        return@uiTryTo
                    }
                }
            }

            // This is reached only when no branch returned early, so a cancelled dialog leaves the
            // access views as they were.
            activity.renderAppUser()
            activity.emailSection.visibility = View.VISIBLE
            activity.revokeAccessView.visibility = View.VISIBLE
            activity.grantAccessView.visibility = View.GONE
        }
    }

}
