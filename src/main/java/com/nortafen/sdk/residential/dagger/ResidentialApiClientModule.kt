/*
 * Builds the Retrofit API interfaces for the residential SDK from a shared Retrofit named "base",
 * and adds a network WorkerFactory to a set of WorkerFactory. The hardware, locks and permission
 * clients go through AuthenticatedClientBuilder, which takes the session authentication DataStore.
 * The user client gets its own OkHttpClient that adds an authorization header built from
 * application info, without a session. CommonApiClientModule is included, so its bindings are part
 * of the same graph.
 */
package com.nortafen.sdk.residential.dagger

import androidx.work.WorkerFactory
import com.nortafen.sdk.ApplicationInfo
import com.nortafen.sdk.common.AuthorizationHeaderInjectorInterceptor
import com.nortafen.sdk.common.DeviceIdentifiers
import com.nortafen.sdk.common.dagger.swapablemodules.CommonApiClientModule
import com.nortafen.sdk.common.sync.DataStore
import com.nortafen.sdk.residential.AuthenticatedClientBuilder
import com.nortafen.sdk.residential.auth.AuthenticationService
import com.nortafen.sdk.residential.auth.SessionAuthentication
import com.nortafen.sdk.residential.auth.network.UserClient
import com.nortafen.sdk.residential.hardware.network.HardwareClient
import com.nortafen.sdk.residential.key.network.PermissionClient
import com.nortafen.sdk.residential.network.authorization.NonceClient
import com.nortafen.sdk.residential.network.authorization.UnauthenticatedHeaderProvider
import com.nortafen.sdk.residential.network.client.locks.LocksClient
import com.nortafen.sdk.residential.network.scheduling.NetworkWorkerFactory
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.Reusable
import dagger.multibindings.IntoSet
import javax.inject.Named
import okhttp3.OkHttpClient
import retrofit2.Retrofit

/**
 * Simple module for api clients that Dagger alone cannot satisfy.
 */
@Module(includes = [CommonApiClientModule::class])
internal abstract class ResidentialApiClientModule {
    /**
     * NetworkWorkerFactory becomes one entry in the WorkerFactory set, which other modules may
     * also add to.
     */
    @Binds
    @IntoSet
    abstract fun bindsIntoWorkerFactorySet(impl: NetworkWorkerFactory): WorkerFactory

    /**
     * Provides the clients. Note that these methods use [AuthenticatedClientBuilder].
     */
    companion object {
        @Provides
        @Reusable
        @JvmStatic
        fun provideHardwareClient(
            @Named("base") baseRetrofit: Retrofit,
            nonceClient: NonceClient,
            sessionAuthenticationDataStore: DataStore<SessionAuthentication>,
            authenticationService: AuthenticationService,
            deviceIdentifiers: DeviceIdentifiers
        ): HardwareClient {
            // A new builder is made on each call. build combines the base Retrofit, nonce client,
            // authentication service and device identifiers with the session DataStore to create
            // the requested interface.
            return AuthenticatedClientBuilder(baseRetrofit, nonceClient, authenticationService, deviceIdentifiers)
                .build(sessionAuthenticationDataStore, HardwareClient::class.java)
        }

        @Provides
        @Reusable
        @JvmStatic
        fun provideLocksClient(
            @Named("base") baseRetrofit: Retrofit,
            nonceClient: NonceClient,
            sessionAuthenticationDataStore: DataStore<SessionAuthentication>,
            authenticationService: AuthenticationService,
            deviceIdentifiers: DeviceIdentifiers
        ): LocksClient {
            // This is built the same way as the hardware client; only the interface class differs.
            return AuthenticatedClientBuilder(baseRetrofit, nonceClient, authenticationService, deviceIdentifiers)
                .build(sessionAuthenticationDataStore, LocksClient::class.java)
        }

        @Provides
        @Reusable
        @JvmStatic
        fun providePermissionClient(
            @Named("base") baseRetrofit: Retrofit,
            nonceClient: NonceClient,
            sessionAuthenticationDatStore: DataStore<SessionAuthentication>,
            authenticationService: AuthenticationService,
            deviceIdentifiers: DeviceIdentifiers
        ): PermissionClient {
            // This is the same construction again, for PermissionClient.
            return AuthenticatedClientBuilder(baseRetrofit, nonceClient, authenticationService, deviceIdentifiers)
                .build(sessionAuthenticationDatStore, PermissionClient::class.java)
        }

        /**
         * Unlike the other three, this provider takes no session DataStore or
         * AuthenticationService and does not use AuthenticatedClientBuilder.
         */
        @Provides
        @Reusable
        @JvmStatic
        fun provideUserClient(
            applicationInfo: ApplicationInfo,
            @Named("base") baseRetrofit: Retrofit,
            nonceClient: NonceClient,
            deviceIdentifiers: DeviceIdentifiers
        ): UserClient {
            // The OkHttpClient is built from a blank builder, so interceptors or timeouts set on
            // the base Retrofit's client do not apply to UserClient calls.
            val okHttpClient = OkHttpClient.Builder()
                .addInterceptor(
                    AuthorizationHeaderInjectorInterceptor(
                        UnauthenticatedHeaderProvider(applicationInfo),
                        nonceClient,
                        deviceIdentifiers
                    )
                )
                .build()

            // newBuilder keeps the base Retrofit's settings, such as the base URL and converters.
            // client swaps only the HTTP client, and the shared base Retrofit stays unchanged.
            return baseRetrofit
                .newBuilder()
                .client(okHttpClient)
                .build()
                .create(UserClient::class.java)
        }
    }
}
