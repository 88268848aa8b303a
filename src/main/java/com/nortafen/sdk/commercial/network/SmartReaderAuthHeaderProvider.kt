package com.nortafen.sdk.commercial.network

import android.content.Context
import com.nortafen.sdk.residential.network.authorization.AuthHeaderProvider
import com.nortafen.sdk.residential.network.authorization.HeaderMacBuilder
import com.nortafen.sdk.residential.network.legacy.AccountProvider
import javax.inject.Inject

/**
 * Signs requests with the registered device's shared secret: the device's auth id followed by the
 * MAC. No account gives no header.
 */
class SmartReaderAuthHeaderProvider @Inject constructor(
    private val accountProvider: AccountProvider,
    private val context: Context
) : AuthHeaderProvider {
    override fun calculateHeader(body: ByteArray, serverNonce: String, clientNonce: String): String? {
        val account = accountProvider.getAccount(context) ?: return null
        val mac = HeaderMacBuilder(account.authToken, body, serverNonce, clientNonce).compute()
        return account.authId + mac
    }
}
