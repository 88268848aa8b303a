package com.nortafen.sdk.residential.network.legacy;

import android.content.Context;

import com.nortafen.sdk.residential.network.legacy.accounts.Account;

/**
 * Gives the account this device is registered under, or null.
 */
public interface AccountProvider {
    Account getAccount(Context context);
}
