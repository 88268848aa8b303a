/*
 * OkHttp interceptor that Dagger creates through its package-private constructor; the auth module
 * adds it after ApiKeyInterceptor.
 */
package com.nortafen.sdk.core.auth;

import javax.inject.Inject;

import okhttp3.Interceptor;
import okhttp3.Response;

public final class AuthInterceptor implements Interceptor {

    @Inject
    AuthInterceptor() {

    }

    @Override
    public Response intercept(Chain chain) {
        return null;
    }
}
