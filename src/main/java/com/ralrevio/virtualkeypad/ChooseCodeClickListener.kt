/*
 * Lets the user pick an unbound user code from a selection dialog and opens the edit screen for
 * it. The overview activity's current switch states, profiles, person and credentials are passed
 * along.
 */
package com.ralrevio.virtualkeypad

import android.view.View
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.managers.UserCodesManager

class ChooseCodeClickListener(private val activity: UserOverviewActivity) : View.OnClickListener {
    override fun onClick(view: View) {

        activity.uiTryTo {
            // only codes whose credential is not yet bound to a person
            val codes = UserCodesManager.userCodes.filter { it.credential == null || it.credential?.personId == null }

            // Options are built from the filtered list in the same order, so a chosen index maps
            // straight back into codes.
            val options = codes.map { s -> s.name }.toTypedArray()
            val res = DialogHelper.selectDialog(activity, R.string.choose_code, options)
            // A null or negative result skips editing.
            if ((res ?: -1) >= 0) {
                val userCode = codes[res!!]

                UserEditActivity.edit(
                    activity,
                    userCode,
                    activity.applyProfilesSwitch.isChecked,
                    activity.authorityController?.applyAuthoritiesSwitch?.isChecked,
                    activity.applyAreasSwitch.isChecked,
                    userCode.credential,
                    ArrayList(activity.profiles),
                    activity.isNew,
                    activity.originalUserCodes[userCode.number?.toInt()],
                    activity.person,
                    activity.availableCreds)


            }
        }
    }
}
