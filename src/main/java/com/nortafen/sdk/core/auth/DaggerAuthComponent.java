/*
 * Auth component with a static builder() that returns its nested AuthComponentBuilder
 * implementation, which has no members.
 */
package com.nortafen.sdk.core.auth;

import android.content.Context;

public final class DaggerAuthComponent {
    private DaggerAuthComponent(String baseUrl, Context context) {

    }

    public static AuthComponentBuilder builder() {
        return new AuthComponentBuilderImpl();
    }

    private static final class AuthComponentBuilderImpl implements AuthComponentBuilder {
    }
}
