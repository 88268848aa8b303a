/*
 * Opens the user edit screen in create mode with a proposed next code and the overview's current
 * switch states, person, profiles and credentials.
 */
package com.ralrevio.virtualkeypad

import android.view.View

import com.ralrevio.virtualkeypad.managers.UserCodesManager

internal class CreateCodeClickListener (private val activity: UserOverviewActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        // The profiles are passed as a new ArrayList, so later changes to activity.profiles do not
        // alter the list handed on.
        activity.uiTryTo {
            // nextCode reads userCodes when clicked, so the list at that moment decides the
            // proposed code.
            UserEditActivity.create(
                activity,
                UserCodesManager.nextCode(activity.userCodes),
                activity.applyProfilesSwitch.isChecked,
                activity.authorityController?.applyAuthoritiesSwitch?.isChecked,
                activity.applyAreasSwitch.isChecked,
                activity.person,
                ArrayList(activity.profiles),
                activity.availableCreds
            )
        }
    }
}
