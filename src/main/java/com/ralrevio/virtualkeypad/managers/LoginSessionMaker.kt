/*
 * Implements TfaFragment.SessionMaker by keeping one email and password and passing them, with
 * whichever 2FA option each call supplies, to LoginManager.login.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.fragments.TfaFragment
import com.ralrevio.virtualkeypad.models.TfaSession

class LoginSessionMaker(
    private val email: String,
    private val password: String,
) : TfaFragment.SessionMaker {
    override suspend fun makeSession(tfaOption: TfaSession.TFA_OPTION?) =
        LoginManager.login(email, password, tfaOption)
}
