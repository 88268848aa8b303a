/*
 * Fetches the user list through the shared manager for the overview activity.
 */
package com.ralrevio.virtualkeypad

import com.ralrevio.virtualkeypad.managers.UserManager

private suspend fun UserOverviewActivity.loadUsers() = UserManager.getUsers()
