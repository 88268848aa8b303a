/*
 * Supplies Database objects through Dagger's Factory interface, reading a Context and a
 * PasswordProvider from their providers each time get() runs.
 */
package com.nortafen.sdk.common.persistence;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class Database_Factory implements Factory<Database> {
  private final Provider<Context> contextProvider;

  private final Provider<PasswordProvider> passwordProviderProvider;

  public Database_Factory(Provider<Context> contextProvider,
      Provider<PasswordProvider> passwordProviderProvider) {
    this.contextProvider = contextProvider;
    this.passwordProviderProvider = passwordProviderProvider;
  }

  @Override
  public Database get() {
    return newInstance(contextProvider.get(), passwordProviderProvider.get());
  }

  public static Database_Factory create(Provider<Context> contextProvider,
      Provider<PasswordProvider> passwordProviderProvider) {
    return new Database_Factory(contextProvider, passwordProviderProvider);
  }

  /**
   * Builds a new Database on every call; this method keeps no instance between calls, and the
   * parameter named accountProvider is the PasswordProvider.
   */
  public static Database newInstance(Context context, PasswordProvider accountProvider) {
    return new Database(context, accountProvider);
  }
}
