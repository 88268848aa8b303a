/*
 * Builds DeleteReadersImpl objects for Dagger: get() pulls a SqlDelightStatement from the held
 * provider on each call and passes it to newInstance, so every call yields a new instance with
 * whatever statement the provider returns.
 */
package com.nortafen.sdk.commercial.usecase.impl;

import com.squareup.sqldelight.SqlDelightStatement;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DeleteReadersImpl_Factory implements Factory<DeleteReadersImpl> {
  private final Provider<SqlDelightStatement> deleteStatementProvider;

  public DeleteReadersImpl_Factory(Provider<SqlDelightStatement> deleteStatementProvider) {
    this.deleteStatementProvider = deleteStatementProvider;
  }

  @Override
  public DeleteReadersImpl get() {
    return newInstance(deleteStatementProvider.get());
  }

  public static DeleteReadersImpl_Factory create(
      Provider<SqlDelightStatement> deleteStatementProvider) {
    return new DeleteReadersImpl_Factory(deleteStatementProvider);
  }

  /**
   * Builds an instance straight from a statement the caller already holds, with no provider
   * lookup.
   */
  public static DeleteReadersImpl newInstance(SqlDelightStatement deleteStatement) {
    return new DeleteReadersImpl(deleteStatement);
  }
}
