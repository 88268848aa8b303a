/*
 * Wraps the deletion of one user code as a parameterless suspend action; the whole code object
 * goes to the manager.
 */
package com.ralrevio.virtualkeypad.sections

import com.ralrevio.virtualkeypad.managers.UserCodesManager
import com.ralrevio.virtualkeypad.models.UserCode

internal class DeleteUserCodeAction(private val code: UserCode) : suspend () -> Unit {
  override suspend fun invoke() {
    UserCodesManager.delete(code)
  }
}
