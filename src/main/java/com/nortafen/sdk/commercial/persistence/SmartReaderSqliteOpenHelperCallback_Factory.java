/*
 * Supplies SmartReaderSqliteOpenHelperCallback to Dagger. create returns one shared factory from a
 * holder, while get builds a new callback on each call.
 */
package com.nortafen.sdk.commercial.persistence;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SmartReaderSqliteOpenHelperCallback_Factory implements Factory<SmartReaderSqliteOpenHelperCallback> {
  @Override
  public SmartReaderSqliteOpenHelperCallback get() {
    return newInstance();
  }

  public static SmartReaderSqliteOpenHelperCallback_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static SmartReaderSqliteOpenHelperCallback newInstance() {
    return new SmartReaderSqliteOpenHelperCallback();
  }

  /**
   * The holder class is loaded on the first use of create, which sets INSTANCE once.
   */
  private static final class InstanceHolder {
    private static final SmartReaderSqliteOpenHelperCallback_Factory INSTANCE = new SmartReaderSqliteOpenHelperCallback_Factory();
  }
}
