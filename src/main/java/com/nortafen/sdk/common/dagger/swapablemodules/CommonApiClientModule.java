/*
 * Builds the NonceClient and ServerInfoClient Retrofit interfaces from the Retrofit named
 * CommonNetworkModule.BASE, so both use its base URL, converters and HTTP client.
 */
package com.nortafen.sdk.common.dagger.swapablemodules;

import com.nortafen.sdk.common.dagger.CommonNetworkModule;
import com.nortafen.sdk.residential.network.authorization.NonceClient;
import com.nortafen.sdk.residential.network.authorization.ServerInfoClient;

import dagger.Module;
import dagger.Provides;
import dagger.Reusable;

import javax.inject.Named;

import retrofit2.Retrofit;

@Module
public abstract class CommonApiClientModule {

    @Provides
    @Reusable
    static NonceClient provideNonceClient(@Named(CommonNetworkModule.BASE) Retrofit baseRetrofit) {
        return baseRetrofit.create(NonceClient.class);
    }

    @Provides
    @Reusable
    static ServerInfoClient provideServerInfoClient(@Named(CommonNetworkModule.BASE) Retrofit baseRetrofit) {
        return baseRetrofit.create(ServerInfoClient.class);
    }
}
