/*
 * Reads the account from the injected preferences first and the user preferences file second,
 * deserializing whichever string it finds. store writes only to the injected preferences, while
 * clear removes the key from both.
 */
package com.nortafen.sdk.commercial.persistence

import android.content.Context
import android.content.SharedPreferences
import com.nortafen.sdk.residential.network.legacy.accounts.Account
import javax.inject.Inject

/**
 * Keeps the registered device's account, serialized, in the SDK's preferences. An account that
 * UniKey.initialize migrated into the user preferences file is found there too.
 */
class AccountStore @Inject constructor(
    private val context: Context,
    private val sharedPreferences: SharedPreferences
) {
    /**
     * This is a getter, so the user preferences file is looked up on every access rather than
     * held.
     */
    private val userPreferences: SharedPreferences
        get() = context.getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE)

    fun hasAccount(): Boolean = get() != null

    fun get(): Account? =
        (sharedPreferences.getString(ACCOUNT_DATA_KEY, null) ?: userPreferences.getString(ACCOUNT_DATA_KEY, null))
            ?.let { Account.deserialize(context, it) }

    fun store(account: Account) {
        // commit writes to disk before returning, which blocks the calling thread.
        sharedPreferences.edit().putString(ACCOUNT_DATA_KEY, Account.serialize(context, account)).commit()
    }

    fun clear() {
        sharedPreferences.edit().remove(ACCOUNT_DATA_KEY).commit()
        userPreferences.edit().remove(ACCOUNT_DATA_KEY).commit()
    }

    private companion object {
        const val USER_PREFS = "com.nortafen.USER_PREFS"
        const val ACCOUNT_DATA_KEY = "com.nortafen.android.commercial.service.ACCOUNT_DATA_KEY"
    }
}
