/*
 * Supplies, under the commQualifier name, an HTTP stack whose calls carry an authorization header
 * from SmartReaderAuthHeaderProvider, and also provides the app version string. The chain runs
 * interceptor, then OkHttp client, then Retrofit, and each binding depends on the one before it.
 * The client is the base client with the interceptor added, and the Retrofit is the base Retrofit
 * switched to that client. The base client and Retrofit come from the CommonNetworkModule.BASE
 * name and are not modified.
 */
package com.nortafen.sdk.commercial.dagger.modules;

import android.content.Context;
import android.content.pm.PackageManager;

import com.nortafen.sdk.commercial.network.SmartReaderAuthHeaderProvider;
import com.nortafen.sdk.common.AuthorizationHeaderInjectorInterceptor;
import com.nortafen.sdk.common.DeviceIdentifiers;
import com.nortafen.sdk.common.dagger.CommonNetworkModule;
import com.nortafen.sdk.residential.network.authorization.NonceClient;

import dagger.Module;
import dagger.Provides;

import javax.inject.Named;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

/**
 * The network stack of calls signed with the registered device's secret.
 */
@Module(includes = BaseNetworkModule.class)
public abstract class AuthNetworkModule {

    /**
     * Keeps these bindings apart from other bindings of the same types, such as the base client
     * and Retrofit.
     */
    public static final String COMM_QUALIFIER = "commQualifier";

    @Provides
    @Named("appVersion")
    static String provideAppVersion(Context context) {
        // The app's own package is looked up, so NameNotFoundException is not expected. Either
        // that exception or a null versionName gives an empty string, which keeps the provided
        // value non-null.
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName != null ? versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    @Provides
    @Named(COMM_QUALIFIER)
    static AuthorizationHeaderInjectorInterceptor provideUniKeyInterceptor(SmartReaderAuthHeaderProvider authHeaderProvider,
                                                                           NonceClient nonceClient,
                                                                           DeviceIdentifiers deviceIdentifiers) {
        // Each call builds a new interceptor, taking the nonce client and device identifiers
        // alongside the header provider.
        return new AuthorizationHeaderInjectorInterceptor(authHeaderProvider, nonceClient, deviceIdentifiers);
    }

    @Provides
    @Named(COMM_QUALIFIER)
    static OkHttpClient provideAuthorizationEnabledOkHttpClient(@Named(CommonNetworkModule.BASE) OkHttpClient okHttpClient,
                                                                @Named(COMM_QUALIFIER) AuthorizationHeaderInjectorInterceptor unikeyInterceptor) {
        // newBuilder shares the base client's connection pool and settings, and appends the
        // interceptor after the base client's own interceptors.
        return okHttpClient.newBuilder().addInterceptor(unikeyInterceptor).build();
    }

    @Provides
    @Named(COMM_QUALIFIER)
    static Retrofit provideAuthRetrofit(@Named(CommonNetworkModule.BASE) Retrofit baseRetrofit,
                                        @Named(COMM_QUALIFIER) OkHttpClient okHttpClient) {
        // Keeps the base Retrofit's base URL and converters and swaps only the HTTP client.
        return baseRetrofit.newBuilder().client(okHttpClient).build();
    }
}
