/*
 * DataStore<Object> implementation that the auth module binds as its token-info store, with a
 * Maybe read and a Completable write.
 */
package com.nortafen.sdk.core.auth;

import com.nortafen.sdk.common.sync.DataStore;

import io.reactivex.Completable;
import io.reactivex.Maybe;

public final class TokenInfoDataStore implements DataStore<Object> {

    @Override
    public Maybe<Object> get() {
        return null;
    }

    @Override
    public Completable store(Object data) {
        return null;
    }
}
