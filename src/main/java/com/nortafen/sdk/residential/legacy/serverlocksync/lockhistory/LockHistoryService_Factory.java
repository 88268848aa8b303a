/*
 * Dagger factory for LockHistoryService that keeps a repository provider and a manager provider.
 * Each get() resolves both of them and constructs a new service.
 */
package com.nortafen.sdk.residential.legacy.serverlocksync.lockhistory;

import com.nortafen.sdk.residential.legacy.serverlocksync.lockhistory.data.repo.LockHistoryRepository;
import com.nortafen.sdk.residential.persistence.LockManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LockHistoryService_Factory implements Factory<LockHistoryService> {
  private final Provider<LockHistoryRepository> repositoryProvider;

  private final Provider<LockManager> managerProvider;

  public LockHistoryService_Factory(
      Provider<LockHistoryRepository> repositoryProvider,
      Provider<LockManager> managerProvider) {
    this.repositoryProvider = repositoryProvider;
    this.managerProvider = managerProvider;
  }

  @Override
  public LockHistoryService get() {
    // Both dependencies are resolved on every call, repository first and then manager. Callers who
    // already hold the instances can use newInstance() to build the service the same way.
    return newInstance(repositoryProvider.get(), managerProvider.get());
  }

  public static LockHistoryService_Factory create(
      Provider<LockHistoryRepository> repositoryProvider,
      Provider<LockManager> managerProvider) {
    return new LockHistoryService_Factory(repositoryProvider, managerProvider);
  }

  public static LockHistoryService newInstance(
      LockHistoryRepository repository, LockManager manager) {
    return new LockHistoryService(repository, manager);
  }
}
