/*
 * Implements TfaFragment.SessionMaker by passing the settings and token given at construction to
 * LoginManager.set2faSettings; tfaOption is never used.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.fragments.TfaFragment
import com.ralrevio.virtualkeypad.models.TfaSession
import com.ralrevio.virtualkeypad.models.TfaSettings

class Set2faSessionMaker(private val tfaSettings: TfaSettings, private val sessionToken: String?) : TfaFragment.SessionMaker {
    override suspend fun makeSession(tfaOption: TfaSession.TFA_OPTION?): TfaSession? {
        return LoginManager.set2faSettings(tfaSettings, sessionToken)
    }
}
