/*
 * Declares the shared HTTP and JSON bindings: a logging interceptor that writes to Unilog, a
 * @Named("base") OkHttpClient and Retrofit, a Moshi carrying the SDK's adapters, and a plain Gson.
 * Retrofit combines the injected Moshi and base URL with a client built by calling
 * provideBaseOkHttpClient and provideHttpLoggingInterceptor directly. It routes RxJava 2 calls
 * onto the io scheduler. @Reusable bindings may be cached by Dagger, while the interceptor and
 * Gson are created anew for each injection.
 */
package com.nortafen.sdk.common.dagger;

import com.google.gson.Gson;
import com.squareup.moshi.Moshi;
import com.nortafen.sdk.commercial.network.wallet.values.CapabilityJsonAdapter;
import com.nortafen.sdk.commercial.network.wallet.values.CredentialStatusAdapter;
import com.nortafen.sdk.commercial.network.wallet.values.CredentialTypeAdapter;
import com.nortafen.sdk.common.compatibility.adapter.DeviceLimitationJsonAdapter;
import com.nortafen.sdk.residential.network.JsonAdapterFactory;
import com.nortafen.sdk.support.logging.Unilog;

import dagger.Provides;
import dagger.Reusable;

import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import javax.inject.Named;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.moshi.MoshiConverterFactory;

/**
 * Dagger module used for Network components.
 */
@dagger.Module
public abstract class CommonNetworkModule {

    public static final String BASE = "base";
    /**
     * provideBaseRetrofit needs a String bound under this name to resolve, and
     * Retrofit.Builder.baseUrl rejects a malformed URL at build time.
     */
    public static final String BASE_URL_QUALIFIER = "BaseUrl";

    /**
     * Seconds; the same value bounds connecting, each read and each write separately.
     */
    private static final int TIMEOUT = 30;

    @Provides
    @Named(BASE)
    @Reusable
    static OkHttpClient provideBaseOkHttpClient(HttpLoggingInterceptor httpLoggingInterceptor) {
        // Added with addInterceptor, so the logger runs as an application interceptor and sees
        // each call once rather than each redirect or retry.
        return new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT, TimeUnit.SECONDS)
                .addInterceptor(httpLoggingInterceptor)
                .build();
    }

    @Named(BASE)
    @Reusable
    @Provides
    static Retrofit provideBaseRetrofit(Moshi moshi, @Named(BASE_URL_QUALIFIER) String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(provideBaseOkHttpClient(provideHttpLoggingInterceptor()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .build();
    }

    @Provides
    static Gson provideGson() {
        return new Gson();
    }

    private static void logMessage(String message) {
        // Each line produced by the logging interceptor is written at info level.
        Unilog.i(message);
    }

    @Provides
    static HttpLoggingInterceptor provideHttpLoggingInterceptor() {
        // BASIC logs only request and response lines with status, size and timing, not headers or
        // bodies. A new interceptor is created for every injection.
        return new HttpLoggingInterceptor(CommonNetworkModule::logMessage).setLevel(HttpLoggingInterceptor.Level.BASIC);
    }

    @Provides
    @Reusable
    static Moshi provideMoshi() {
        // Moshi consults added adapters in insertion order before its built-ins.
        // JsonAdapterFactory therefore gets the first chance at each type, ahead of the four
        // explicit adapters.
        return new Moshi.Builder()
                .add(JsonAdapterFactory.create())
                .add(new CapabilityJsonAdapter())
                .add(new CredentialTypeAdapter())
                .add(new CredentialStatusAdapter())
                .add(new DeviceLimitationJsonAdapter())
                .build();
    }
}
