/*
 * Dagger factory for NetworkManager. get fetches a DefaultRequestConfig from the provider and
 * constructs a new manager, which also replaces the static config the manager shares. create and
 * newInstance build the same way from a provider or from a ready config.
 */
package com.nortafen.sdk.residential.network.legacy;

import com.nortafen.sdk.residential.legacy.DefaultRequestConfig;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NetworkManager_Factory implements Factory<NetworkManager> {
  private final Provider<DefaultRequestConfig> requestConfigProvider;

  public NetworkManager_Factory(Provider<DefaultRequestConfig> requestConfigProvider) {
    this.requestConfigProvider = requestConfigProvider;
  }

  @Override
  public NetworkManager get() {
    return newInstance(requestConfigProvider.get());
  }

  public static NetworkManager_Factory create(
      Provider<DefaultRequestConfig> requestConfigProvider) {
    return new NetworkManager_Factory(requestConfigProvider);
  }

  public static NetworkManager newInstance(DefaultRequestConfig requestConfig) {
    return new NetworkManager(requestConfig);
  }
}
