/*
 * Dagger factory for CacheFirstSyncedDataSourceObservableFactory, which has no dependencies:
 * create() returns one shared factory, and each get() constructs a new instance through the
 * no-argument constructor, so nothing is cached here.
 */
package com.nortafen.sdk.common.sync;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CacheFirstSyncedDataSourceObservableFactory_Factory implements Factory<CacheFirstSyncedDataSourceObservableFactory> {
  @Override
  public CacheFirstSyncedDataSourceObservableFactory get() {
    return newInstance();
  }

  public static CacheFirstSyncedDataSourceObservableFactory_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CacheFirstSyncedDataSourceObservableFactory newInstance() {
    return new CacheFirstSyncedDataSourceObservableFactory();
  }

  private static final class InstanceHolder {
    private static final CacheFirstSyncedDataSourceObservableFactory_Factory INSTANCE = new CacheFirstSyncedDataSourceObservableFactory_Factory();
  }
}
