/*
 * Dagger factory for DeviceInfoStore, built from SharedPreferences and a Moshi instance. Both are
 * pulled from their providers on each get() call and passed in that order.
 */
package com.nortafen.sdk.common.compatibility.persistence;

import android.content.SharedPreferences;

import com.squareup.moshi.Moshi;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DeviceInfoStore_Factory implements Factory<DeviceInfoStore> {
  private final Provider<SharedPreferences> preferencesProvider;

  private final Provider<Moshi> moshiProvider;

  public DeviceInfoStore_Factory(
      Provider<SharedPreferences> preferencesProvider,
      Provider<Moshi> moshiProvider) {    
    this.preferencesProvider = preferencesProvider;
    this.moshiProvider = moshiProvider;
  }

  @Override
  public DeviceInfoStore get() {    
    return new DeviceInfoStore(preferencesProvider.get(), moshiProvider.get());
  }

  public static DeviceInfoStore_Factory create(
      Provider<SharedPreferences> preferencesProvider, 
      Provider<Moshi> moshiProvider) {    
    return new DeviceInfoStore_Factory(preferencesProvider, moshiProvider);
  }

  /**
   * Builds the store directly from ready preferences and Moshi, bypassing the providers. The
   * argument order matches the constructor, with preferences first.
   */
  public static DeviceInfoStore newInstance(
       SharedPreferences preferences,  Moshi moshi) {    
    return new DeviceInfoStore(preferences, moshi);
  }
}
