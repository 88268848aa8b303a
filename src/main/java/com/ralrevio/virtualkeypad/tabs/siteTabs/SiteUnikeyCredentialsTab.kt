/*
 * A site variant of the Unikey credentials tab that is available only when UnikeyManager accepts
 * the logged-in customers, and the companion exposes the same check without an instance.
 */
package com.ralrevio.virtualkeypad.tabs.siteTabs

import com.ralrevio.virtualkeypad.managers.LoginManager
import com.ralrevio.virtualkeypad.managers.UnikeyManager
import com.ralrevio.virtualkeypad.tabs.UnikeyCredentialsTab

class SiteUnikeyCredentialsTab : UnikeyCredentialsTab() {

	override fun available() = Companion.available()

	companion object {
		fun available() = UnikeyManager.available(LoginManager.customers)
	}
}
