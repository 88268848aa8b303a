/*
 * Parameterless suspend action whose result is the user list fetched by UserManager.getUsers.
 */
package com.ralrevio.virtualkeypad.sections

import com.ralrevio.virtualkeypad.managers.UserManager
import com.ralrevio.virtualkeypad.models.User

internal class LoadUsersAction : suspend () -> List<User> {
  override suspend fun invoke(): List<User> = UserManager.getUsers()
}
