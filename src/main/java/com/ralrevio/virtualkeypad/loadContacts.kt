/*
 * Fetches contacts for the logged-in user's accessible id, or for null with no user.
 */
package com.ralrevio.virtualkeypad

import com.ralrevio.virtualkeypad.managers.ContactManager
import com.ralrevio.virtualkeypad.managers.LoginManager

suspend fun loadContacts() {
    ContactManager.get(LoginManager.currentUser?.accessibleId)
}
