/*
 * Answers each account lookup by reading AccountStore, so the result is null until an account has
 * been stored there.
 */
package com.nortafen.sdk.commercial.network

import android.content.Context
import com.nortafen.sdk.commercial.persistence.AccountStore
import com.nortafen.sdk.residential.network.legacy.AccountProvider
import com.nortafen.sdk.residential.network.legacy.accounts.Account
import javax.inject.Inject

class AccountStoreBackedAccountProvider @Inject constructor(
    private val accountStore: AccountStore
) : AccountProvider {
    override fun getAccount(context: Context): Account? = accountStore.get()
}
