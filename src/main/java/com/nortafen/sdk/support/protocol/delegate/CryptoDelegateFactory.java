package com.nortafen.sdk.support.protocol.delegate;

import dagger.internal.Factory;

public final class CryptoDelegateFactory implements Factory<CryptoDelegate> {
  @Override
  public CryptoDelegate get() {
    return newInstance();
  }

  public static CryptoDelegateFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CryptoDelegate newInstance() {
    return new CryptoDelegate();
  }

  private static final class InstanceHolder {
    private static final CryptoDelegateFactory INSTANCE = new CryptoDelegateFactory();
  }
}
