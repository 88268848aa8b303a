/*
 * Dagger factory for DeviceCompatibilityOverrideStore, built around SharedPreferences taken from a
 * provider on each get() call. create() wraps a provider in a new factory, and newInstance()
 * builds the store from preferences the caller already has.
 */
package com.nortafen.sdk.common.compatibility.persistence;

import android.content.SharedPreferences;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DeviceCompatibilityOverrideStore_Factory implements Factory<DeviceCompatibilityOverrideStore> {
  private final Provider<SharedPreferences> preferencesProvider;

  public DeviceCompatibilityOverrideStore_Factory(
      Provider<SharedPreferences> preferencesProvider) {    
    this.preferencesProvider = preferencesProvider;
  }

  @Override
  public DeviceCompatibilityOverrideStore get() {    
    // A new store is made on every call; any sharing of preferences comes from the provider.
    return new DeviceCompatibilityOverrideStore(preferencesProvider.get());
  }

  public static DeviceCompatibilityOverrideStore_Factory create(
      Provider<SharedPreferences> preferencesProvider) {    
    return new DeviceCompatibilityOverrideStore_Factory(preferencesProvider);
  }

  public static DeviceCompatibilityOverrideStore newInstance(
       SharedPreferences preferences) {    
    return new DeviceCompatibilityOverrideStore(preferences);
  }
}
