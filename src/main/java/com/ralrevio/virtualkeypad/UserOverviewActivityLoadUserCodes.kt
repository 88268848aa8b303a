/*
 * Fetches user codes through the shared manager for the overview activity.
 */
package com.ralrevio.virtualkeypad

import com.ralrevio.virtualkeypad.managers.UserCodesManager

private suspend fun UserOverviewActivity.loadUserCodes() = UserCodesManager.get()
