/*
 * Dagger Factory for the protocol machine. It keeps one Provider per constructor dependency and,
 * on each get(), asks every provider for an instance and builds a new UniKeyDefaultProtocolMachine
 * from them. Whether those dependencies are shared between machines depends on the providers, not
 * on this class.
 */
package com.nortafen.sdk.support.protocol.model;

import com.nortafen.sdk.residential.persistence.SdkDataStore;
import com.nortafen.sdk.support.crypto.Secret;
import com.nortafen.sdk.support.protocol.callback.UniKeyProtocolCallbackManager;
import com.nortafen.sdk.support.protocol.delegate.CryptoDelegate;
import com.nortafen.sdk.support.protocol.delegate.DataDelegate;
import com.nortafen.sdk.support.protocol.model.commands.PendingCommandsBuilder;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UniKeyDefaultProtocolMachineFactory implements Factory<UniKeyDefaultProtocolMachine> {
  /**
   * Providers are held rather than their values, so each dependency is resolved only when get()
   * runs.
   */
  private final Provider<DataDelegate> dataDelegateProvider;
  private final Provider<CryptoDelegate> cryptoDelegateProvider;
  private final Provider<UniKeyProtocolCallbackManager> callbackManagerProvider;
  private final Provider<PendingCommandsBuilder> pendingCommandsBuilderProvider;
  private final Provider<Secret.Builder> secretBuilderProvider;
  private final Provider<SdkDataStore> dataStoreProvider;

  public UniKeyDefaultProtocolMachineFactory(
      Provider<DataDelegate> dataDelegateProvider,
      Provider<CryptoDelegate> cryptoDelegateProvider,
      Provider<UniKeyProtocolCallbackManager> callbackManagerProvider,
      Provider<PendingCommandsBuilder> pendingCommandsBuilderProvider,
      Provider<Secret.Builder> secretBuilderProvider,
      Provider<SdkDataStore> dataStoreProvider) {
    this.dataDelegateProvider = dataDelegateProvider;
    this.cryptoDelegateProvider = cryptoDelegateProvider;
    this.callbackManagerProvider = callbackManagerProvider;
    this.pendingCommandsBuilderProvider = pendingCommandsBuilderProvider;
    this.secretBuilderProvider = secretBuilderProvider;
    this.dataStoreProvider = dataStoreProvider;
  }

  /**
   * Static creation path equivalent to the constructor; the providers are stored as given and are
   * not called until get().
   */
  public static UniKeyDefaultProtocolMachineFactory create(
      Provider<DataDelegate> dataDelegateProvider,
      Provider<CryptoDelegate> cryptoDelegateProvider,
      Provider<UniKeyProtocolCallbackManager> callbackManagerProvider,
      Provider<PendingCommandsBuilder> pendingCommandsBuilderProvider,
      Provider<Secret.Builder> secretBuilderProvider,
      Provider<SdkDataStore> dataStoreProvider) {
    return new UniKeyDefaultProtocolMachineFactory(
        dataDelegateProvider,
        cryptoDelegateProvider,
        callbackManagerProvider,
        pendingCommandsBuilderProvider,
        secretBuilderProvider,
        dataStoreProvider);
  }

  @Override
  public UniKeyDefaultProtocolMachine get() {
    // Calls each provider once, in constructor parameter order. Every call returns a distinct
    // machine, so two get() results never share the buffer or protocol machines that
    // handleConnection creates.
    return new UniKeyDefaultProtocolMachine(
        dataDelegateProvider.get(),
        cryptoDelegateProvider.get(),
        callbackManagerProvider.get(),
        pendingCommandsBuilderProvider.get(),
        secretBuilderProvider.get(),
        dataStoreProvider.get());
  }
}
