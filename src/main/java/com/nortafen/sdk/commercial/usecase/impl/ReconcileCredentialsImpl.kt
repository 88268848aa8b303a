/*
 * Refreshes the reader data for every organization that has a device credential, and clears stored
 * readers within the same Completable. Credential emissions are produced on the io scheduler and
 * observed on the main thread. Only emissions that come from the source are used. Each
 * credential's organization then drives a reader fetch on the io scheduler, and the fetched
 * elements are discarded.
 */
package com.nortafen.sdk.commercial.usecase.impl

import com.nortafen.sdk.commercial.data.devicecredential.DeviceCredentialSyncedDataStore
import com.nortafen.sdk.commercial.data.reader.ReaderSyncedDataSource
import com.nortafen.sdk.commercial.usecase.DeleteReaders
import com.nortafen.sdk.commercial.usecase.ReconcileCredentials
import com.nortafen.sdk.common.sync.SyncedDataSourceObservableFactory
import com.nortafen.sdk.support.logging.Unilog
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

internal class ReconcileCredentialsImpl @Inject constructor(
  private val deviceCredentialSyncedDataStore: DeviceCredentialSyncedDataStore,
  private val readerSyncedDataSource: ReaderSyncedDataSource,
  @Deprecated("Use Repository pattern")
  private val deleteReaders: DeleteReaders
) : ReconcileCredentials {

  override fun invoke(): Completable =
    deviceCredentialSyncedDataStore.getCredentials()
      .compose {
        it.subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
      }
      .filter { it.from == SyncedDataSourceObservableFactory.From.SOURCE }
      .flatMapIterable {
        // Rethrowing an emission's error ends the whole stream with that error, while a null data
        // list contributes no credentials.
        it.error?.let { error -> throw error }
        it.data ?: listOf()
      }
      .mergeWith(Completable.defer { deleteReaders() })
      .flatMapCompletable { credential ->
        readerSyncedDataSource.getReaders(credential.organization)
          .doOnError { Unilog.e(it) }
          .subscribeOn(Schedulers.io())
          .ignoreElements()
          .doOnComplete { Unilog.v("Refreshed readers for ${credential.organization}") }
      }

}
