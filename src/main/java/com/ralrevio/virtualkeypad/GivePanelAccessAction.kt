/*
 * Suspending callback that gives the user panel access on the current control system, ignoring its
 * Boolean argument.
 */
package com.ralrevio.virtualkeypad

import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.UserManager
import com.ralrevio.virtualkeypad.models.User

class GivePanelAccessAction(private val user: User) : suspend (Boolean) -> Unit {
    override suspend fun invoke(value: Boolean) {
        UserManager.givePanel(user, ControlSystemsManager.currentSystem?.id!!)
    }
}
