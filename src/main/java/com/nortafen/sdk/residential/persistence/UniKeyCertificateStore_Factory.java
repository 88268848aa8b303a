/*
 * Builds UniKeyCertificateStore instances for dependency injection from a SharedPreferenceStore
 * provider and a Context provider. get resolves both providers per call, while newInstance takes
 * ready values directly.
 */
package com.nortafen.sdk.residential.persistence;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UniKeyCertificateStore_Factory implements Factory<UniKeyCertificateStore> {
	private final Provider<SharedPreferenceStore> storeProvider;
	private final Provider<Context> contextProvider;

	public UniKeyCertificateStore_Factory(Provider<SharedPreferenceStore> storeProvider, Provider<Context> contextProvider) {
		this.storeProvider = storeProvider;
		this.contextProvider = contextProvider;
	}

	@Override
	public UniKeyCertificateStore get() {
		// The store provider is read before the context provider, and both values go to the
		// constructor positionally in that order. Each call creates a new certificate store.
		return new UniKeyCertificateStore(
			storeProvider.get(), contextProvider.get());
	}

	public static UniKeyCertificateStore_Factory create(Provider<SharedPreferenceStore> storeProvider, Provider<Context> contextProvider) {
		return new UniKeyCertificateStore_Factory(storeProvider, contextProvider);
	}

	public static UniKeyCertificateStore newInstance(SharedPreferenceStore store, Context context) {
		return new UniKeyCertificateStore(store, context);
	}
}
