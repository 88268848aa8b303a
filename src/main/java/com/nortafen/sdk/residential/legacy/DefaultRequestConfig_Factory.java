/*
 * Supplies DefaultRequestConfig instances from providers of the API root URL, the API version and
 * the AccountManager.
 */
package com.nortafen.sdk.residential.legacy;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DefaultRequestConfig_Factory implements Factory<DefaultRequestConfig> {
  /**
   * The two String providers are told apart only by their position, so swapping them in create or
   * in the constructor still compiles but mixes up the root URL and the version.
   */
  private final Provider<String> apiRootUrlProvider;

  private final Provider<String> apiVersionProvider;

  private final Provider<AccountManager> accountManagerProvider;

  public DefaultRequestConfig_Factory(
      Provider<String> apiRootUrlProvider, Provider<String> apiVersionProvider,
      Provider<AccountManager> accountManagerProvider) {
    this.apiRootUrlProvider = apiRootUrlProvider;
    this.apiVersionProvider = apiVersionProvider;
    this.accountManagerProvider = accountManagerProvider;
  }

  @Override
  public DefaultRequestConfig get() {
    // Resolves both strings and the account manager on every get(). Nothing is cached.
    return newInstance(apiRootUrlProvider.get(), apiVersionProvider.get(),
        accountManagerProvider.get());
  }

  /**
   * Static entry point that only stores the providers.
   */
  public static DefaultRequestConfig_Factory create(
      Provider<String> apiRootUrlProvider, Provider<String> apiVersionProvider,
      Provider<AccountManager> accountManagerProvider) {
    return new DefaultRequestConfig_Factory(apiRootUrlProvider, apiVersionProvider,
        accountManagerProvider);
  }

  /**
   * Builds from ready values without the providers, keeping the same order of root URL first, then
   * version.
   */
  public static DefaultRequestConfig newInstance(String apiRootUrl, String apiVersion,
      AccountManager accountManager) {
    return new DefaultRequestConfig(apiRootUrl, apiVersion, accountManager);
  }
}
