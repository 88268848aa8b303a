/*
 * Lets the user pick a SiteProfile.ManagerFirstSetting from a selection dialog inside the
 * activity's uiTryTo, then writes it to uiProfile.managerFirst and shows its text in
 * managerFirstSetting.
 */
package com.ralrevio.virtualkeypad

import android.view.View
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.models.siteModels.SiteProfile

class ManagerFirstClickListener(private val activity: SiteProfileEditActivity) : View.OnClickListener {
    override fun onClick(view: View) {

        activity.uiTryTo {

            val authTypes = SiteProfile.ManagerFirstSetting.values()

            // Labels follow the enum's declaration order, so the chosen index indexes authTypes
            // directly.
            val idx = DialogHelper.selectDialog(
                    activity,
                    activity.getString(R.string.select_auth_type),
                    authTypes.map { activity.getString(it.textId) }.toTypedArray()
            )

            // On a null index nothing is written.
            idx?.also {
                activity.uiProfile.managerFirst = authTypes[idx]
                activity.managerFirstSetting.setText(activity.getString(activity.uiProfile.managerFirst.textId))
            }
        }

    }
}
