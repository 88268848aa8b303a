/*
 * Dagger factory that builds a KeyPresentMachineDelegate from eight providers. get() asks every
 * provider for a value on each call and passes the values in constructor order. create wraps a set
 * of providers into a new factory, and newInstance builds the delegate directly from ready values.
 * createDeviceKeyPresentProtocolMachine in the connection delegate passes its own per-connection
 * ConnectionInfo; here the connection info is whatever its provider returns.
 */
package com.nortafen.sdk.support.protocol.machinedelegateimpl;

import com.nortafen.sdk.protocol.machine.ProtocolMachineHandler;
import com.nortafen.sdk.residential.persistence.SdkDataStore;
import com.nortafen.sdk.support.crypto.Secret;
import com.nortafen.sdk.support.protocol.callback.UniKeyProtocolCallbackManager;
import com.nortafen.sdk.support.protocol.delegate.CryptoDelegate;
import com.nortafen.sdk.support.protocol.delegate.DataDelegate;
import com.nortafen.sdk.support.protocol.model.ConnectionInfo;
import com.nortafen.sdk.support.protocol.model.MessageBuffer;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DeviceKeyPresentProtocolMachineDelegateImpl_Factory
    implements Factory<KeyPresentMachineDelegate> {
  private final Provider<ProtocolMachineHandler> handlerProvider;

  private final Provider<DataDelegate> dataDelegateProvider;

  private final Provider<CryptoDelegate> cryptoDelegateProvider;

  private final Provider<MessageBuffer> commandSenderProvider;

  private final Provider<SdkDataStore> dataStoreProvider;

  private final Provider<ConnectionInfo> connectionInfoProvider;

  private final Provider<UniKeyProtocolCallbackManager> callbackManagerProvider;

  private final Provider<Secret.Builder> secretBuilderProvider;

  /**
   * Stores the providers without calling them, so no value is requested until get() runs.
   */
  public DeviceKeyPresentProtocolMachineDelegateImpl_Factory(
      Provider<ProtocolMachineHandler> handlerProvider,
      Provider<DataDelegate> dataDelegateProvider,
      Provider<CryptoDelegate> cryptoDelegateProvider,
      Provider<MessageBuffer> commandSenderProvider,
      Provider<SdkDataStore> dataStoreProvider,
      Provider<ConnectionInfo> connectionInfoProvider,
      Provider<UniKeyProtocolCallbackManager> callbackManagerProvider,
      Provider<Secret.Builder> secretBuilderProvider) {
    this.handlerProvider = handlerProvider;
    this.dataDelegateProvider = dataDelegateProvider;
    this.cryptoDelegateProvider = cryptoDelegateProvider;
    this.commandSenderProvider = commandSenderProvider;
    this.dataStoreProvider = dataStoreProvider;
    this.connectionInfoProvider = connectionInfoProvider;
    this.callbackManagerProvider = callbackManagerProvider;
    this.secretBuilderProvider = secretBuilderProvider;
  }

  @Override
  public KeyPresentMachineDelegate get() {
    // Argument order must match the KeyPresentMachineDelegate constructor: handler, data delegate,
    // crypto delegate, command sender, data store, connection info, callback manager, secret
    // builder. createDeviceKeyPresentProtocolMachine passes its arguments in the same order. Each
    // call builds a new delegate, and each provider decides whether its value is fresh or shared.
    return new KeyPresentMachineDelegate(handlerProvider.get(), dataDelegateProvider.get(),
        cryptoDelegateProvider.get(), commandSenderProvider.get(), dataStoreProvider.get(),
        connectionInfoProvider.get(), callbackManagerProvider.get(), secretBuilderProvider.get());
  }

  public static DeviceKeyPresentProtocolMachineDelegateImpl_Factory create(
      Provider<ProtocolMachineHandler> handlerProvider,
      Provider<DataDelegate> dataDelegateProvider,
      Provider<CryptoDelegate> cryptoDelegateProvider,
      Provider<MessageBuffer> commandSenderProvider,
      Provider<SdkDataStore> dataStoreProvider,
      Provider<ConnectionInfo> connectionInfoProvider,
      Provider<UniKeyProtocolCallbackManager> callbackManagerProvider,
      Provider<Secret.Builder> secretBuilderProvider) {
    // Uses the same parameter order as the constructor and returns a new factory that holds these
    // providers.
    return new DeviceKeyPresentProtocolMachineDelegateImpl_Factory(handlerProvider,
        dataDelegateProvider, cryptoDelegateProvider, commandSenderProvider, dataStoreProvider,
        connectionInfoProvider, callbackManagerProvider, secretBuilderProvider);
  }

  public static KeyPresentMachineDelegate newInstance(ProtocolMachineHandler handler,
      DataDelegate dataDelegate, CryptoDelegate cryptoDelegate, MessageBuffer commandSender,
      SdkDataStore dataStore, ConnectionInfo connectionInfo,
      UniKeyProtocolCallbackManager callbackManager, Secret.Builder secretBuilder) {
    // Uses the given values directly, with no provider lookups, and returns a new delegate on each
    // call.
    return new KeyPresentMachineDelegate(handler, dataDelegate, cryptoDelegate, commandSender,
        dataStore, connectionInfo, callbackManager, secretBuilder);
  }
}
