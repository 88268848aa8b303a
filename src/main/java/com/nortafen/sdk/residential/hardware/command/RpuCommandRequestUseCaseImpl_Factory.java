/*
 * Builds RpuCommandRequestUseCaseImpl instances for Dagger's object graph. The factory holds two
 * providers, and each get() asks both of them for a value and passes the pair to newInstance,
 * which calls the constructor. The static create method wraps providers in a new factory, while
 * newInstance lets callers that already hold a Context and adapter skip providers entirely.
 */
package com.nortafen.sdk.residential.hardware.command;

import android.content.Context;

import com.squareup.moshi.JsonAdapter;
import com.nortafen.sdk.residential.network.rpu.RpuCommand;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RpuCommandRequestUseCaseImpl_Factory implements Factory<RpuCommandRequestUseCaseImpl> {
  private final Provider<Context> contextProvider;

  private final Provider<JsonAdapter<RpuCommand>> jsonAdapterProvider;

  public RpuCommandRequestUseCaseImpl_Factory(
      Provider<Context> contextProvider,
      Provider<JsonAdapter<RpuCommand>> jsonAdapterProvider) {
    this.contextProvider = contextProvider;
    this.jsonAdapterProvider = jsonAdapterProvider;
  }

  @Override
  public RpuCommandRequestUseCaseImpl get() {
    // Both providers are queried again on every call, context first and then the adapter, so
    // whether instances are shared depends on how those providers are scoped.
    return newInstance(contextProvider.get(), jsonAdapterProvider.get());
  }

  public static RpuCommandRequestUseCaseImpl_Factory create(
      Provider<Context> contextProvider,
      Provider<JsonAdapter<RpuCommand>> jsonAdapterProvider) {
    return new RpuCommandRequestUseCaseImpl_Factory(contextProvider, jsonAdapterProvider);
  }

  public static RpuCommandRequestUseCaseImpl newInstance(Context context,
      JsonAdapter<RpuCommand> jsonAdapter) {
    return new RpuCommandRequestUseCaseImpl(context, jsonAdapter);
  }
}
