/*
 * Dagger factory for the callback manager. get() asks both providers for a value on every call and
 * builds a new manager from them. create wraps a pair of providers, and newInstance builds a
 * manager directly from ready values.
 */
package com.nortafen.sdk.support.protocol.callback;

import android.os.Handler;

import dagger.internal.Factory;

import java.util.Set;

import javax.inject.Provider;

public final class UniKeyProtocolCallbackManager_Factory
    implements Factory<UniKeyProtocolCallbackManager> {
  private final Provider<Handler> handlerProvider;

  private final Provider<Set<BaseCallback<?>>> callbacksProvider;

  public UniKeyProtocolCallbackManager_Factory(Provider<Handler> handlerProvider,
      Provider<Set<BaseCallback<?>>> callbacksProvider) {
    this.handlerProvider = handlerProvider;
    this.callbacksProvider = callbacksProvider;
  }

  @Override
  public UniKeyProtocolCallbackManager get() {
    // Providers are read in constructor order: handler first, then the callback set.
    return new UniKeyProtocolCallbackManager(handlerProvider.get(), callbacksProvider.get());
  }

  public static UniKeyProtocolCallbackManager_Factory create(Provider<Handler> handlerProvider,
      Provider<Set<BaseCallback<?>>> callbacksProvider) {
    return new UniKeyProtocolCallbackManager_Factory(handlerProvider, callbacksProvider);
  }

  public static UniKeyProtocolCallbackManager newInstance(Handler handler,
      Set<BaseCallback<?>> callbacks) {
    return new UniKeyProtocolCallbackManager(handler, callbacks);
  }
}
