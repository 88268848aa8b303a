/*
 * After the user confirms, unlinks the Ring account, marks the tab unlinked and returns it to
 * setup; an APIError becomes an alert.
 */
package com.ralrevio.virtualkeypad.tabs

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.api.APIError
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.managers.SharedVideoManager

class UnlinkAccountAction constructor(private val tab: RingDoorbellTab) : () -> Unit {
    override fun invoke() {
        tab.uiTryTo {
            val confirm = DialogHelper.confirm(tab.context, tab.getString(R.string.confirm_unlink_account))
            if (confirm) {
                try {
                    SharedVideoManager.unlinkAccount(SharedVideoManager.Provider.RING)
                    // Skipped when unlinkAccount throws, so the tab stays marked linked after an
                    // API failure.
                    tab.accountLinked = false
                    tab.showSetupView()
                } catch (ex : APIError) {
                    DialogHelper.alert(tab.context, ex)
                }
            }
        }
    }
}
