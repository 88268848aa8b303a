package com.ralrevio.virtualkeypad

import android.view.View
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.managers.UserCodesManager

class CodeVisibilityClickListener(val userEdit: UserEditActivity) : View.OnClickListener{

    override fun onClick(v: View?) {
        // Flipped first, so showingCode already holds the new state when the view is updated.
        userEdit.showingCode = !userEdit.showingCode
        userEdit.uiTryTo{
            try {
                // Fetch the code from the panel only when it is not known yet
                userEdit.userCode.code = userEdit.userCode.code
                    ?: UserCodesManager.codesPromise.get(
                        userEdit.userCode.number!!.toInt()
                    ).first.also {
                        // The fetched code is also stored on the original copy, so both copies
                        // hold the same value.
                        userEdit.originalUserCode
                            ?.code = it
                    }
                userEdit.toggleViewVisibility(
                    userEdit.showCodeView,
                    userEdit.codeView,
                    userEdit.showingCode,
                    userEdit.userCode.code
                )
            } catch (e: Exception) {
                // On failure the error is logged and showingCode is flipped back to match the view.
                userEdit.showingCode = !userEdit.showingCode
                Logger.log(Logger.Level.ERROR, "UserCode", e.message, e)
            }
        }
    }
}
