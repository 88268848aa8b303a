package com.nortafen.sdk.common.sync;

/**
 * A store that gives back what was stored in it.
 */
public interface DataStore<T> extends DataSource<T>, WriteOnlyDataStore<T> {
}
