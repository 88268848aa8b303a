/*
 * Creates AuthenticationService instances from four providers and implements Dagger's Factory
 * interface. On each get() call it resolves the user client, device name, session store and
 * database providers in that order. It then passes the values to newInstance, which calls the
 * service's protected constructor; that works because the factory is in the same package. create
 * only wraps the providers and resolves nothing.
 */
package com.nortafen.sdk.residential.auth;

import com.nortafen.sdk.common.persistence.UniKeyDatabase;
import com.nortafen.sdk.common.sync.ClearableDataStore;
import com.nortafen.sdk.residential.auth.network.UserClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AuthenticationService_Factory implements Factory<AuthenticationService> {
    private final Provider<UserClient> userClient;

    private final Provider<String> deviceName;

    private final Provider<ClearableDataStore<SessionAuthentication>> sessionStore;

    private final Provider<UniKeyDatabase> database;

    public AuthenticationService_Factory(Provider<UserClient> userClient,
            Provider<String> deviceName,
            Provider<ClearableDataStore<SessionAuthentication>> sessionStore,
            Provider<UniKeyDatabase> database) {
        this.userClient = userClient;
        this.deviceName = deviceName;
        this.sessionStore = sessionStore;
        this.database = database;
    }

    @Override
    public AuthenticationService get() {
        return newInstance(userClient.get(), deviceName.get(), sessionStore.get(), database.get());
    }

    public static AuthenticationService_Factory create(Provider<UserClient> userClient,
            Provider<String> deviceName,
            Provider<ClearableDataStore<SessionAuthentication>> sessionStore,
            Provider<UniKeyDatabase> database) {
        return new AuthenticationService_Factory(userClient, deviceName, sessionStore, database);
    }

    public static AuthenticationService newInstance(UserClient userClient, String deviceName,
            ClearableDataStore<SessionAuthentication> sessionStore, UniKeyDatabase database) {
        return new AuthenticationService(userClient, deviceName, sessionStore, database);
    }
}
