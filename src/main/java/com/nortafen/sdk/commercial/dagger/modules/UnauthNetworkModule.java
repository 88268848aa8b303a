/*
 * Supplies, under the unauth name, an HTTP stack whose requests carry headers from
 * UnauthenticatedHeaderProvider. It mirrors AuthNetworkModule: the header provider feeds the
 * interceptor, the interceptor is added to a copy of the base OkHttp client, and that client is
 * set on a copy of the base Retrofit. Every binding is named, so this stack, the commQualifier
 * stack and the base stack can be injected side by side.
 */
package com.nortafen.sdk.commercial.dagger.modules;

import com.nortafen.sdk.common.AuthorizationHeaderInjectorInterceptor;
import com.nortafen.sdk.common.DeviceIdentifiers;
import com.nortafen.sdk.common.dagger.CommonNetworkModule;
import com.nortafen.sdk.residential.network.authorization.AuthHeaderProvider;
import com.nortafen.sdk.residential.network.authorization.NonceClient;
import com.nortafen.sdk.residential.network.authorization.UnauthenticatedHeaderProvider;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;

import javax.inject.Named;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

/**
 * The network stack of calls signed with the application's secret, before the device has one.
 */
@Module(includes = BaseNetworkModule.class)
public abstract class UnauthNetworkModule {

    public static final String UNAUTH = "unauth";

    @Binds
    @Named(UNAUTH)
    abstract AuthHeaderProvider provideUnathenticatedHeaderProvider(UnauthenticatedHeaderProvider provider);

    @Provides
    @Named(UNAUTH)
    static AuthorizationHeaderInjectorInterceptor provideUniKeyInterceptor(@Named(UNAUTH) AuthHeaderProvider authHeaderProvider,
                                                                           NonceClient nonceClient,
                                                                           DeviceIdentifiers deviceIdentifiers) {
        // Each call creates a new interceptor; its constructor arguments differ from the
        // commQualifier one only in the header provider.
        return new AuthorizationHeaderInjectorInterceptor(authHeaderProvider, nonceClient, deviceIdentifiers);
    }

    @Provides
    @Named(UNAUTH)
    static OkHttpClient provideAuthorizationEnabledOkHttpClient(@Named(CommonNetworkModule.BASE) OkHttpClient okHttpClient,
                                                                @Named(UNAUTH) AuthorizationHeaderInjectorInterceptor unikeyInterceptor) {
        // The copy shares the base client's pool and settings, with the interceptor appended after
        // the base client's own interceptors.
        return okHttpClient.newBuilder().addInterceptor(unikeyInterceptor).build();
    }

    @Provides
    @Named(UNAUTH)
    static Retrofit provideUnauthRetrofit(@Named(CommonNetworkModule.BASE) Retrofit baseRetrofit,
                                          @Named(UNAUTH) OkHttpClient okHttpClient) {
        // Keeps the base Retrofit's URL and converters and replaces only its client.
        return baseRetrofit.newBuilder().client(okHttpClient).build();
    }
}
