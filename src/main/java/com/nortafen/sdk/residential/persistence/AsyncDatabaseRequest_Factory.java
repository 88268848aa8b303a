/*
 * Supplies AsyncDatabaseRequest objects from a Processor provider and a Loader provider; each
 * get() call resolves both and builds a new request through newInstance.
 */
package com.nortafen.sdk.residential.persistence;

import com.nortafen.sdk.residential.persistence.AsyncDatabaseRequest.Loader;
import com.nortafen.sdk.residential.persistence.AsyncDatabaseRequest.Processor;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AsyncDatabaseRequest_Factory implements Factory<AsyncDatabaseRequest> {
  private final Provider<Processor> processorProvider;

  private final Provider<Loader> loaderProvider;

  public AsyncDatabaseRequest_Factory(Provider<Processor> processorProvider,
      Provider<Loader> loaderProvider) {
    this.processorProvider = processorProvider;
    this.loaderProvider = loaderProvider;
  }

  @Override
  public AsyncDatabaseRequest get() {
    // A Loader is requested for each request, and AsyncDatabaseRequest hands that same Loader to
    // the LoaderManager, so whether requests share a Loader depends on how the provider is scoped.
    return newInstance(processorProvider.get(), loaderProvider.get());
  }

  public static AsyncDatabaseRequest_Factory create(Provider<Processor> processorProvider,
      Provider<Loader> loaderProvider) {
    return new AsyncDatabaseRequest_Factory(processorProvider, loaderProvider);
  }

  public static AsyncDatabaseRequest newInstance(Processor processor, Loader loader) {
    return new AsyncDatabaseRequest(processor, loader);
  }
}
