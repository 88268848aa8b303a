/*
 * Dagger factory for the KeyStoreSession binding. It has no inputs, so create() returns one shared
 * static instance, while each get() calls the module method and yields a new session with a fresh
 * UUID.
 */
package com.nortafen.sdk.core;

import com.nortafen.sdk.core.keystore.KeyStoreSession;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class UserFactory implements Factory<KeyStoreSession> {
  private static final UserFactory instance = new UserFactory();

  @Override
  public KeyStoreSession get() {
    return providesUser();
  }

  public static UserFactory create() {
    return instance;
  }

  public static KeyStoreSession providesUser() {
    return Preconditions.checkNotNull(
        BluetoothComponent$Module.providesUser(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
