/*
 * OkHttp interceptor that Dagger creates through its package-private constructor; the auth module
 * adds it first to its client.
 */
package com.nortafen.sdk.core.auth;

import javax.inject.Inject;

import okhttp3.Interceptor;
import okhttp3.Response;

public final class ApiKeyInterceptor implements Interceptor {

    @Inject
    ApiKeyInterceptor() {

    }

    @Override
    public Response intercept(Chain chain) {
        return null;
    }
}
