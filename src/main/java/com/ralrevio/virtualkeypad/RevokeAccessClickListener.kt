/*
 * Flags the current login's entry in the person's user list for deletion rather than removing it,
 * then restores the grant-access view state.
 */
package com.ralrevio.virtualkeypad

import android.view.View
import com.ralrevio.virtualkeypad.managers.LoginManager

internal class RevokeAccessClickListener(private val activity: SiteUserOverviewActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        // When no entry matches, nothing is flagged and only the views change.
        activity.person?.usersList?.firstOrNull {
            it.accessibleId == LoginManager.getCurrentUser()?.accessibleId
        }?.doDelete = true

        activity.emailSection.visibility = View.GONE
        activity.revokeAccessView.visibility = View.GONE
        activity.grantAccessView.visibility = View.VISIBLE
    }
}
