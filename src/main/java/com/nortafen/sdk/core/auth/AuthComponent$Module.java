/*
 * Dagger module for the auth layer that builds its HTTP stack. It provides an OkHttpClient with
 * the API-key interceptor ahead of the auth interceptor, and a Retrofit-backed AuthApi at the
 * injected "BaseUrl" that uses Moshi with Kotlin reflection adapters. It also provides an
 * OidcClient for the same base URL and binds TokenInfoDataStore as the DataStore<Object>. No
 * provider here is scoped, so each injection builds new objects.
 */
package com.nortafen.sdk.core.auth;

import com.squareup.moshi.Moshi;
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory;
import com.nortafen.sdk.common.sync.DataStore;

import dagger.Binds;
import dagger.Provides;

import javax.inject.Named;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;

@dagger.Module
public abstract class AuthComponent$Module {
    @Provides
    static OkHttpClient provideOkHttpClient(AuthInterceptor authInterceptor, ApiKeyInterceptor apiKeyInterceptor) {
        // Interceptors run in the order they are added, so each request passes the API-key
        // interceptor before the auth interceptor.
        return new OkHttpClient.Builder()
                .addInterceptor(apiKeyInterceptor)
                .addInterceptor(authInterceptor)
                .build();
    }

    @Provides
    static AuthApi providesApiClient(OkHttpClient okHttpClient, @Named("BaseUrl") String baseUrl, Moshi moshi) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .build();
        return retrofit.create(AuthApi.class);
    }

    @Provides
    static Moshi providesMoshi() {
        return new Moshi.Builder()
                .add(new KotlinJsonAdapterFactory())
                .build();
    }

    @Provides
    static OidcClient providesOidcClient(@Named("BaseUrl") String baseUrl) {
        return OidcClientFactory.create(baseUrl);
    }

    @Binds
    abstract DataStore<Object> bindsTokenInfoDataStore(TokenInfoDataStore tokenInfoDataStore);
}
