/*
 * Supplies SmartReaderAuthHeaderProvider instances to dependency injection, pairing an
 * AccountProvider with a Context. The instance get method pulls both values from their providers
 * on each call and delegates to the static newInstance.
 */
package com.nortafen.sdk.commercial.network;

import android.content.Context;

import com.nortafen.sdk.residential.network.legacy.AccountProvider;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SmartReaderAuthHeaderProvider_Factory implements Factory<SmartReaderAuthHeaderProvider> {
  private final Provider<AccountProvider> accountProvider;

  private final Provider<Context> contextProvider;

  public SmartReaderAuthHeaderProvider_Factory(Provider<AccountProvider> accountProvider,
      Provider<Context> contextProvider) {
    this.accountProvider = accountProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public SmartReaderAuthHeaderProvider get() {
    // Both providers are queried on every call, and no instance is cached here.
    return newInstance(accountProvider.get(), contextProvider.get());
  }

  public static SmartReaderAuthHeaderProvider_Factory create(
      Provider<AccountProvider> accountProvider, Provider<Context> contextProvider) {
    return new SmartReaderAuthHeaderProvider_Factory(accountProvider, contextProvider);
  }

  /**
   * Builds the provider directly from values the caller already holds, bypassing the providers.
   */
  public static SmartReaderAuthHeaderProvider newInstance(AccountProvider accountProvider,
      Context context) {
    return new SmartReaderAuthHeaderProvider(accountProvider, context);
  }
}
