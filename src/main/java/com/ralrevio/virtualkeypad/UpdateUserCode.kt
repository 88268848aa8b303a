/*
 * Passes the user code unchanged to UserCodesManager.update, suspending until that call returns.
 */
package com.ralrevio.virtualkeypad

import com.ralrevio.virtualkeypad.managers.UserCodesManager
import com.ralrevio.virtualkeypad.models.UserCode

/**
 * Update this user code
 */
suspend fun updateUserCode (code: UserCode) {
    UserCodesManager.update(code)
}
