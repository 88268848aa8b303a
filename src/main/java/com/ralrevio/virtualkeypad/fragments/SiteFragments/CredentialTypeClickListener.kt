/*
 * Shows a choice dialog of the credential types that the current control system supports, and
 * applies the picked one to the controller's credential. Each option holds a closure that runs
 * only after the dialog completes, and a re-render follows it.
 */
package com.ralrevio.virtualkeypad.fragments.SiteFragments

import android.view.View
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.dialogs.OptionDialog
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.models.Credential

internal class CredentialTypeClickListener(private val controller: SiteUserEditController) : View.OnClickListener {
    override fun onClick(view: View) {
        val dialog = OptionDialog<() -> Unit>(controller.context)
        Credential.Type.values().filter { it.supported(ControlSystemsManager.currentSystem) }.forEach {
            dialog.add(controller.context.getString(it.text)) {
                // Picking mobile clears the temporary flag first, so the flag stays cleared even
                // when zero remaining credits stop the type change.
                if (it == Credential.Type.mobile) {
                    controller.credential.isTemp = false
                    if (controller.credentialStateCheck.remainingMobileCredits == 0) {
                        DialogHelper.alert(controller.context, R.string.insufficient_credits)
                        return@add
                    }
                }

                controller.credential.type = it
                controller.credentialStateCheck.updateCredentialInformation()
            }
        }
        dialog.show().done {
            it()
            controller.render()
        }
    }
}
