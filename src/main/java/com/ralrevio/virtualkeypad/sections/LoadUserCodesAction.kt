/*
 * Parameterless suspend action whose result is the user code list fetched by UserCodesManager.get.
 */
package com.ralrevio.virtualkeypad.sections

import com.ralrevio.virtualkeypad.managers.UserCodesManager
import com.ralrevio.virtualkeypad.models.UserCode

internal class LoadUserCodesAction : suspend () -> List<UserCode> {
  override suspend fun invoke() = UserCodesManager.get()
}
