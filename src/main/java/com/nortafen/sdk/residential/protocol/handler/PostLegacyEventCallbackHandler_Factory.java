/*
 * Supplies PostLegacyEventCallbackHandler instances through Dagger's Factory interface. On every
 * get() it resolves an UploadLockEvents and an AccountManager from their providers and passes them
 * to the handler's constructor. The static create() wraps the providers, and newInstance() builds
 * a handler directly from concrete dependencies.
 */
package com.nortafen.sdk.residential.protocol.handler;

import com.nortafen.sdk.residential.legacy.AccountManager;
import com.nortafen.sdk.residential.usecase.UploadLockEvents;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PostLegacyEventCallbackHandler_Factory implements Factory<PostLegacyEventCallbackHandler> {
  private final Provider<UploadLockEvents> uploadLockEventsProvider;

  private final Provider<AccountManager> accountManagerProvider;

  public PostLegacyEventCallbackHandler_Factory(Provider<UploadLockEvents> uploadLockEventsProvider,
      Provider<AccountManager> accountManagerProvider) {
    this.uploadLockEventsProvider = uploadLockEventsProvider;
    this.accountManagerProvider = accountManagerProvider;
  }

  @Override
  public PostLegacyEventCallbackHandler get() {
    // Both providers are queried on each call, so whether handlers share dependencies depends on
    // how those providers are scoped.
    return newInstance(uploadLockEventsProvider.get(), accountManagerProvider.get());
  }

  public static PostLegacyEventCallbackHandler_Factory create(
      Provider<UploadLockEvents> uploadLockEventsProvider,
      Provider<AccountManager> accountManagerProvider) {
    return new PostLegacyEventCallbackHandler_Factory(uploadLockEventsProvider, accountManagerProvider);
  }

  public static PostLegacyEventCallbackHandler newInstance(UploadLockEvents uploadLockEvents,
      AccountManager accountManager) {
    return new PostLegacyEventCallbackHandler(uploadLockEvents, accountManager);
  }
}
