/*
 * Creates PasswordProvider objects for Dagger's Factory interface from three providers: a Context,
 * an AccountProvider and a Kotlin Function0 that yields a String. get() reads all three when it is
 * called and hands them to newInstance, which calls the PasswordProvider constructor with the
 * arguments in that order.
 */
package com.nortafen.sdk.common.persistence;

import android.content.Context;

import com.nortafen.sdk.residential.network.legacy.AccountProvider;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlin.jvm.functions.Function0;

public final class PasswordProvider_Factory implements Factory<PasswordProvider> {
    private final Provider<Context> contextProvider;

    private final Provider<AccountProvider> accountProviderProvider;

    /**
     * Supplies a zero-argument Kotlin function returning String; the function object itself is
     * passed on, and nothing here invokes it.
     */
    private final Provider<Function0<String>> secretFunctionProvider;

    public PasswordProvider_Factory(Provider<Context> contextProvider,
                                    Provider<AccountProvider> accountProviderProvider, Provider<Function0<String>> secretFunctionProvider) {
        this.contextProvider = contextProvider;
        this.accountProviderProvider = accountProviderProvider;
        this.secretFunctionProvider = secretFunctionProvider;
    }

    @Override
    public PasswordProvider get() {
        return newInstance(contextProvider.get(), accountProviderProvider.get(), secretFunctionProvider.get());
    }

    /**
     * Static counterpart to the constructor; none of the providers is read until get() runs.
     */
    public static PasswordProvider_Factory create(Provider<Context> contextProvider,
                                                  Provider<AccountProvider> accountProviderProvider, Provider<Function0<String>> secretFunctionProvider) {
        return new PasswordProvider_Factory(contextProvider, accountProviderProvider, secretFunctionProvider);
    }

    public static PasswordProvider newInstance(Context context,
                                               AccountProvider accountProvider, Function0<String> secretFunction) {
        return new PasswordProvider(context, accountProvider, secretFunction);
    }
}
