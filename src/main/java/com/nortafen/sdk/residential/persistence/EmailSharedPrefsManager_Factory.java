/*
 * Supplies EmailSharedPrefsManager objects that wrap a SharedPreferenceStore, taking a value from
 * its single provider on each get() call and constructing the manager through newInstance.
 */
package com.nortafen.sdk.residential.persistence;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class EmailSharedPrefsManager_Factory implements Factory<EmailSharedPrefsManager> {
  private final Provider<SharedPreferenceStore> sharedPreferenceStoreProvider;

  /**
   * Keeps the provider unresolved until get() is called, so creating this factory does not call
   * the provider.
   */
  public EmailSharedPrefsManager_Factory(
      Provider<SharedPreferenceStore> sharedPreferenceStoreProvider) {
    this.sharedPreferenceStoreProvider = sharedPreferenceStoreProvider;
  }

  @Override
  public EmailSharedPrefsManager get() {
    return newInstance(sharedPreferenceStoreProvider.get());
  }

  public static EmailSharedPrefsManager_Factory create(
      Provider<SharedPreferenceStore> sharedPreferenceStoreProvider) {
    return new EmailSharedPrefsManager_Factory(sharedPreferenceStoreProvider);
  }

  public static EmailSharedPrefsManager newInstance(SharedPreferenceStore sharedPreferenceStore) {
    return new EmailSharedPrefsManager(sharedPreferenceStore);
  }
}
