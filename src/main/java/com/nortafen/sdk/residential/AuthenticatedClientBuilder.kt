/*
 * Creates Retrofit service implementations whose requests pass through an authenticated OkHttp
 * client. The build method wraps the given session-authentication store in an
 * AuthenticatedHeaderProvider and passes it, with the nonce client and device identifiers, to an
 * authorization-header interceptor. It then adds a revocation interceptor backed by the
 * authentication service.
 */
package com.nortafen.sdk.residential

import com.nortafen.sdk.common.AuthorizationHeaderInjectorInterceptor
import com.nortafen.sdk.common.DeviceIdentifiers
import com.nortafen.sdk.common.sync.DataStore
import com.nortafen.sdk.residential.auth.AuthenticationService
import com.nortafen.sdk.residential.auth.SessionAuthentication
import com.nortafen.sdk.residential.network.authorization.AuthenticatedHeaderProvider
import com.nortafen.sdk.residential.network.authorization.AuthenticationRevocationInjectorInterceptor
import com.nortafen.sdk.residential.network.authorization.NonceClient
import okhttp3.OkHttpClient
import retrofit2.Retrofit

class AuthenticatedClientBuilder(private val baseRetrofit: Retrofit,
                                 private val nonceClient: NonceClient,
                                 private val authenticationService: AuthenticationService,
                                 private val deviceIdentifiers: DeviceIdentifiers) {

    fun <T> build(sessionAuthenticationDataStore: DataStore<SessionAuthentication>, tClass: Class<T>): T {

        // OkHttp runs application interceptors in the order they are added, so the authorization
        // header is already on the request when the revocation interceptor sees it.
        val client = OkHttpClient.Builder()
            .addInterceptor(
                AuthorizationHeaderInjectorInterceptor(
                    AuthenticatedHeaderProvider(sessionAuthenticationDataStore),
                    nonceClient,
                    deviceIdentifiers))
            .addInterceptor(AuthenticationRevocationInjectorInterceptor(authenticationService))
            .build()

        // newBuilder copies the base Retrofit settings, so only the HTTP client is replaced and
        // baseRetrofit itself is left unchanged.
        return baseRetrofit.newBuilder()
            .client(client)
            .build()
            .create(tClass)
    }
}
