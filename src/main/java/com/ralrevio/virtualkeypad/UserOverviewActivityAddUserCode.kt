/*
 * On click, opens the user editor for one user code, passing the activity's switch states, the
 * code's credential and original entry, both keyed by its number, a copy of the profiles, and the
 * available credits.
 */
package com.ralrevio.virtualkeypad

import android.view.View

import com.ralrevio.virtualkeypad.models.UserCode

internal class UserOverviewActivityAddUserCode (private val activity: UserOverviewActivity, private val usercode: UserCode) : View.OnClickListener {
    override fun onClick(v: View) = UserEditActivity.edit(
        activity, usercode,
        activity.applyProfilesSwitch.isChecked,
        activity.authorityController?.applyAuthoritiesSwitch?.isChecked,
        activity.applyAreasSwitch.isChecked,
        activity.credentialMap[usercode.number],
        ArrayList(activity.profiles),
        activity.isNew,
        activity.originalUserCodes[usercode.number?.toInt()],
        activity.person,
        activity.availableCreds
    )
}
