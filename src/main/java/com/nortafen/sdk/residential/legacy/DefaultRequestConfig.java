package com.nortafen.sdk.residential.legacy;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nortafen.sdk.residential.network.legacy.AccountProvider;
import com.nortafen.sdk.residential.network.legacy.accounts.Account;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * This represents the default request configuration This provides any information that is common
 * to all network requests.
 */
public class DefaultRequestConfig implements AccountProvider {
  /**
   * Broadcast action sent after a 403. It goes through LocalBroadcastManager, so only in-process
   * receivers get it.
   */
  public static final String UNAUTHORIZED_ERROR_ACTION = "403ErrorAction";

  private final String apiRootUrl;
  private final String apiVersion;
  private final AccountManager accountManager;

  @Inject
  public DefaultRequestConfig(@Named("apiRootUrl") String apiRootUrl,
                              @Named("apiVersion") String apiVersion,
                              AccountManager accountManager) {
    this.apiRootUrl = apiRootUrl;
    this.apiVersion = apiVersion;
    this.accountManager = accountManager;
  }

  @Override
  public Account getAccount(Context ctx) {
    // The account always comes from the SDK's AccountManager, the one RUniKey.AccountManager reads.
    return accountManager.getAccount();
  }

  public String getApiRootUrl() {
    return apiRootUrl;
  }

  public String getApiVersion() {
    return apiVersion;
  }

  /**
   * logout() is called before the broadcast is sent, so logout has already run by the time any
   * receiver handles UNAUTHORIZED_ERROR_ACTION.
   */
  public void on403Error(Context ctx) {
    accountManager.logout();
    LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent(UNAUTHORIZED_ERROR_ACTION));
  }
}
