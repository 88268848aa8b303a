/*
 * Acts as a no-argument callback that sets the activity's credential type, but first refuses
 * mobile with an alert when the credits would go negative.
 */
package com.ralrevio.virtualkeypad

import com.ralrevio.virtualkeypad.dialogs.OptionDialog
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.models.Credential

internal class CredentialTypeSelectAction(
    private val type: Credential.Type,
    private val activity: UserEditActivity,
    private val dialog: OptionDialog<() -> Unit>
) : () -> Unit {
    override fun invoke() {
        // Example: 2 available and 3 consumed gives -1, so mobile is rejected and the type stays
        // unchanged; other types skip this check.
        if (type == Credential.Type.mobile && activity.availableCreds - activity.consumesCred < 0) {
            DialogHelper.alert(activity, R.string.insufficient_credits)
            return
        }

        activity.credential.type = type
    }
}
