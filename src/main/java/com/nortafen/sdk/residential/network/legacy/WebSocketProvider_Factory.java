/*
 * Builds WebSocketProvider instances for Dagger from a Context provider and a NetworkManager
 * provider.
 */
package com.nortafen.sdk.residential.network.legacy;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class WebSocketProvider_Factory implements Factory<WebSocketProvider>
{
    private final Provider<Context> contextProvider;
    private final Provider<NetworkManager> networkManagerProvider;

    public WebSocketProvider_Factory(Provider<Context> contextProvider,
            Provider<NetworkManager> networkManagerProvider)
    {
        this.contextProvider = contextProvider;
        this.networkManagerProvider = networkManagerProvider;
    }

    @Override
    public WebSocketProvider get()
    {
        // Both providers are resolved on every call and a new WebSocketProvider is constructed
        // each time, so this factory holds no single instance of its own.
        return new WebSocketProvider(contextProvider.get(), networkManagerProvider.get());
    }

    public static WebSocketProvider_Factory create(
            Provider<Context> contextProvider, Provider<NetworkManager> networkManagerProvider)
    {
        return new WebSocketProvider_Factory(contextProvider, networkManagerProvider);
    }

    /**
     * Constructs directly from supplied values, bypassing the providers entirely.
     */
    public static WebSocketProvider newInstance(Context context,
            NetworkManager networkManager)
    {
        return new WebSocketProvider(context, networkManager);
    }
}
