package com.nortafen.sdk.residential.legacy

import android.content.Context
import com.nortafen.sdk.common.persistence.Database
import com.nortafen.sdk.residential.network.legacy.accounts.Account
import javax.inject.Inject

/**
 * The account the SDK is signed in under, kept serialized in the SDK's user preferences (where
 * UniKey.initialize moves an older app's account to). No stored account gives null; logout removes
 * it.
 */
class AccountManager @Inject constructor(
    private val context: Context,
    private val database: Database
) {
    val account: Account?
        get() = context.getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE)
            .getString(ACCOUNT_DATA_KEY, null)?.let { Account.deserialize(context, it) }

    fun logout() {
        context.getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE).edit()
            .remove(ACCOUNT_DATA_KEY).commit()
    }

    private companion object {
        const val USER_PREFS = "com.nortafen.USER_PREFS"
        const val ACCOUNT_DATA_KEY = "com.nortafen.android.commercial.service.ACCOUNT_DATA_KEY"
    }
}
