/*
 * Shows or hides a user's PIN on the edit screen, fetching it from the codes manager the first
 * time it is needed.
 */
package com.ralrevio.virtualkeypad

import android.view.View
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.managers.UserCodesManager
import com.ralrevio.virtualkeypad.models.XRUserCode

class PinVisibilityClickListener(val userEdit: UserEditActivity) : View.OnClickListener{
    override fun onClick(v: View?) {
        // The flag is flipped before the fetch, so the view below follows the new state.
        userEdit.showingPin = !userEdit.showingPin
        userEdit.uiTryTo {
            // The second element of the fetched pair is the PIN, and it is cached on both the
            // edited and the original code, so later toggles skip the fetch.
            try {
                // Fetch the PIN from the panel only when it is not known yet
                userEdit.xrUserCode?.userPin = userEdit.xrUserCode?.userPin
                        ?: UserCodesManager.codesPromise.get(
                            userEdit.xrUserCode?.number!!.toInt()
                        ).second.also {
                            (userEdit.originalUserCode as XRUserCode)
                                .userPin = it
                        }
                // The PIN may still be null here if xrUserCode is null.
                userEdit.toggleViewVisibility(
                    userEdit.showPinView,
                    userEdit.pinView,
                    userEdit.showingPin,
                    userEdit.xrUserCode?.userPin
                )
            } catch (e: Exception) {
                Logger.log(Logger.Level.ERROR, "UserCode", e.message, e)
            }
        }
    }
}
