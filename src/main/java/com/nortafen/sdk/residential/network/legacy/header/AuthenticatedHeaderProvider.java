package com.nortafen.sdk.residential.network.legacy.header;

import android.content.Context;

import com.nortafen.sdk.residential.network.authorization.AuthHeaderProvider;
import com.nortafen.sdk.residential.network.authorization.HeaderMacBuilder;
import com.nortafen.sdk.residential.network.legacy.AccountProvider;
import com.nortafen.sdk.residential.network.legacy.accounts.Account;

/**
 * Signs legacy requests for the signed-in account: the account's auth id with the MAC, made with
 * its auth token, appended directly.
 */
public class AuthenticatedHeaderProvider implements AuthHeaderProvider {
    private final AccountProvider accountProvider;
    private final Context context;

    public AuthenticatedHeaderProvider(AccountProvider accountProvider, Context context) {
        this.accountProvider = accountProvider;
        this.context = context;
    }

    @Override
    public String calculateHeader(byte[] body, String serverNonce, String clientNonce) {
        // Without an account or a token the request is sent without a usable Authorization value.
        Account account = accountProvider.getAccount(context);
        if (account == null || account.getAuthToken() == null) {
            return null;
        }
        String mac = new HeaderMacBuilder(account.getAuthToken(), body, serverNonce, clientNonce).compute();
        return account.getAuthId() + mac;
    }
}
