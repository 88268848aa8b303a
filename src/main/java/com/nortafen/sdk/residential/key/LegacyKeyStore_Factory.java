/*
 * Dependency-injection factory for LegacyKeyStore, built around one provider of
 * LockAndPermissionStore. get pulls a store from that provider and constructs a new LegacyKeyStore
 * on each call. create wraps a provider, and newInstance uses a given store directly.
 */
package com.nortafen.sdk.residential.key;

import com.nortafen.sdk.residential.persistence.impl.LockAndPermissionStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LegacyKeyStore_Factory implements Factory<LegacyKeyStore> {
  private final Provider<LockAndPermissionStore> lockAndPermissionStoreProvider;

  public LegacyKeyStore_Factory(
      Provider<LockAndPermissionStore> lockAndPermissionStoreProvider) {
    this.lockAndPermissionStoreProvider = lockAndPermissionStoreProvider;
  }

  @Override
  public LegacyKeyStore get() {
    return new LegacyKeyStore(lockAndPermissionStoreProvider.get());
  }

  public static LegacyKeyStore_Factory create(
      Provider<LockAndPermissionStore> lockAndPermissionStoreProvider) {
    return new LegacyKeyStore_Factory(lockAndPermissionStoreProvider);
  }

  public static LegacyKeyStore newInstance(LockAndPermissionStore store) {
    return new LegacyKeyStore(store);
  }
}
