/*
 * Builds LockActionSuccessCallbackHandler instances for Dagger. It holds three providers, and on
 * each get() it pulls a Vibrator and a LocalBroadcastManager. The LockManager provider is wrapped
 * in a DoubleCheck lazy, so the lock manager is only resolved when the handler first asks for it.
 * create() and newInstance() are static entry points for the injector or for callers that already
 * hold the dependencies.
 */
package com.nortafen.sdk.residential.protocol.handler;

import android.os.Vibrator;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nortafen.sdk.residential.persistence.LockManager;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class LockActionSuccessCallbackHandler_Factory implements Factory<LockActionSuccessCallbackHandler> {
  private final Provider<Vibrator> vibratorProvider;

  private final Provider<LockManager> lockManagerProvider;

  private final Provider<LocalBroadcastManager> localBroadcastManagerProvider;

  public LockActionSuccessCallbackHandler_Factory(Provider<Vibrator> vibratorProvider,
      Provider<LockManager> lockManagerProvider,
      Provider<LocalBroadcastManager> localBroadcastManagerProvider) {
    this.vibratorProvider = vibratorProvider;
    this.lockManagerProvider = lockManagerProvider;
    this.localBroadcastManagerProvider = localBroadcastManagerProvider;
  }

  @Override
  public LockActionSuccessCallbackHandler get() {
    // Each call yields a new handler, and each handler gets its own Lazy. That Lazy calls
    // lockManagerProvider.get() at most once, on its first get(), and returns the same LockManager
    // afterwards.
    return newInstance(vibratorProvider.get(), DoubleCheck.lazy(lockManagerProvider), localBroadcastManagerProvider.get());
  }

  public static LockActionSuccessCallbackHandler_Factory create(
      Provider<Vibrator> vibratorProvider, Provider<LockManager> lockManagerProvider,
      Provider<LocalBroadcastManager> localBroadcastManagerProvider) {
    return new LockActionSuccessCallbackHandler_Factory(vibratorProvider, lockManagerProvider, localBroadcastManagerProvider);
  }

  /**
   * Takes an already built Lazy, so a caller that bypasses get() must do its own wrapping of the
   * LockManager source.
   */
  public static LockActionSuccessCallbackHandler newInstance(Vibrator vibrator,
      Lazy<LockManager> lockManagerProvider, LocalBroadcastManager localBroadcastManager) {
    return new LockActionSuccessCallbackHandler(vibrator, lockManagerProvider, localBroadcastManager);
  }
}
