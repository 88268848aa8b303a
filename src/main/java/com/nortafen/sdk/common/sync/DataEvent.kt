package com.nortafen.sdk.common.sync

/**
 * A value from a synced source, with where it came from and the error met on the way, if any.
 */
class DataEvent<T> @JvmOverloads constructor(
    val data: T?,
    val from: SyncedDataSourceObservableFactory.From,
    val error: Throwable? = null
)
