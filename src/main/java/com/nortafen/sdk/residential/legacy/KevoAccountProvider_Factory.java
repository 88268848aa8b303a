/*
 * Supplies KevoAccountProvider instances, which need no dependencies. Each get() builds a new
 * KevoAccountProvider.
 */
package com.nortafen.sdk.residential.legacy;

import dagger.internal.Factory;

public final class KevoAccountProvider_Factory implements Factory<KevoAccountProvider> {
  @Override
  public KevoAccountProvider get() {
    return newInstance();
  }

  /**
   * Returns the one shared factory. The holder class is loaded, and the factory created, only on
   * first use.
   */
  public static KevoAccountProvider_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static KevoAccountProvider newInstance() {
    return new KevoAccountProvider();
  }

  private static final class InstanceHolder {
    private static final KevoAccountProvider_Factory INSTANCE = new KevoAccountProvider_Factory();
  }
}
