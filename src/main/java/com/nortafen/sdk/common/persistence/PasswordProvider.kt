/*
 * Builds the database password from the stored account's unencrypted database key with the
 * injected salt appended, or returns null when there is no account.
 */
package com.nortafen.sdk.common.persistence

import android.content.Context
import com.nortafen.sdk.residential.network.legacy.AccountProvider
import dagger.Reusable
import javax.inject.Inject

@Reusable
internal class PasswordProvider
@Inject
internal constructor(
    private val context: Context,
    private val accountProvider: AccountProvider,
    private val salt: () -> String
) {

    fun getPassword(): String? {
        return accountProvider.getAccount(context)
            ?.let {
                // The salt function is called on every request, and its result is not cached here.
                it.unencryptedDatabaseKey + salt()
            }
    }

}
