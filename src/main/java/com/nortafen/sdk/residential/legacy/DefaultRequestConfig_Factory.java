package com.nortafen.sdk.residential.legacy;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DefaultRequestConfig_Factory implements Factory<DefaultRequestConfig> {
  private final Provider<String> apiRootUrlProvider;

  private final Provider<String> apiVersionProvider;

  public DefaultRequestConfig_Factory(
      Provider<String> apiRootUrlProvider, Provider<String> apiVersionProvider) {
    this.apiRootUrlProvider = apiRootUrlProvider;
    this.apiVersionProvider = apiVersionProvider;
  }

  @Override
  public DefaultRequestConfig get() {
    // Resolves both strings on every get(). Nothing is cached.
    return newInstance(apiRootUrlProvider.get(), apiVersionProvider.get());
  }

  public static DefaultRequestConfig_Factory create(
      Provider<String> apiRootUrlProvider, Provider<String> apiVersionProvider) {
    return new DefaultRequestConfig_Factory(apiRootUrlProvider, apiVersionProvider);
  }

  public static DefaultRequestConfig newInstance(String apiRootUrl, String apiVersion) {
    return new DefaultRequestConfig(apiRootUrl, apiVersion);
  }
}
