/*
 * Builds SharedPreferenceStore instances for dependency injection, taking the SharedPreferences
 * from a Provider.
 */
package com.nortafen.sdk.residential.persistence;

import android.content.SharedPreferences;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SharedPreferenceStore_Factory implements Factory<SharedPreferenceStore> {
	private final Provider<SharedPreferences> preferencesProvider;

	public SharedPreferenceStore_Factory(Provider<SharedPreferences> preferencesProvider) {
		this.preferencesProvider = preferencesProvider;
	}

	@Override
	public SharedPreferenceStore get() {
		// The provider is asked again on each call, and each call returns a new store.
		return new SharedPreferenceStore(preferencesProvider.get());
	}

	public static SharedPreferenceStore_Factory create(Provider<SharedPreferences> preferencesProvider) {
		return new SharedPreferenceStore_Factory(preferencesProvider);
	}

	public static SharedPreferenceStore newInstance(SharedPreferences preferences) {
		return new SharedPreferenceStore(preferences);
	}
}
