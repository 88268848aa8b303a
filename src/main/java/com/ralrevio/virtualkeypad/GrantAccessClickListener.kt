/*
 * On click, queues a panel-removal action for the person's users, clears the email input and swaps
 * the revoke view for the grant view.
 */
package com.ralrevio.virtualkeypad

import android.view.View
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.UserManager

internal class GrantAccessClickListener(private val activity: UserOverviewActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        activity.appAccessPromise = {
            UserManager.users.filter { it.personId == activity.person?.id }.forEach { UserManager.removePanel(it, ControlSystemsManager.currentSystem?.id!!) }
        }
        // The stored lambda reads activity.person only when it runs, so clearing the person here
        // changes which users it later matches.
        if (activity.personFirstSet) {
            activity.person = null
            activity.personFirstSet = false
        }
        activity.emailView.setText("")
        activity.emailSection.visibility = View.GONE
        activity.revokeAccessView.visibility = View.GONE
        activity.grantAccessView.visibility = View.VISIBLE
    }
}
