/*
 * Lets the user pick an auth type from a selection dialog inside uiTryTo, then stores it in
 * uiProfile.authType and shows its label in authSetting.
 */
package com.ralrevio.virtualkeypad

import android.view.View
import com.ralrevio.virtualkeypad.helpers.DialogHelper

class AuthTypeClickListener(private val activity: SiteProfileEditActivity) : View.OnClickListener {
    override fun onClick(view: View) {

        activity.uiTryTo {

            val authTypes = SiteProfileEditActivity.AuthType.values()

            // Labels follow AuthType's declaration order, so the returned index maps straight back
            // into authTypes.
            val idx = DialogHelper.selectDialog(
                    activity,
                    activity.getString(R.string.select_auth_type),
                    authTypes.map { activity.getString(it.resource) }.toTypedArray()
            )

            // A null index leaves the profile and field unchanged.
            idx?.also {
                activity.uiProfile.authType = authTypes[idx]
                activity.authSetting.setText(activity.getString(activity.uiProfile.authType.resource))
            }
        }

    }

}
