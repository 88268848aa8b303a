/*
 * Persists a single Boolean compatibility override in SharedPreferences under one fixed key. get
 * emits the value only when the key exists and otherwise completes empty, so an unset override is
 * distinct from false. get and store do their work on the io scheduler and signal on the main
 * thread, while clear runs synchronously on the caller's thread.
 */
package com.nortafen.sdk.common.compatibility.persistence

import android.content.SharedPreferences
import com.nortafen.sdk.common.sync.ClearableDataStore
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

class DeviceCompatibilityOverrideStore @Inject constructor(
    private val sharedPreferences: SharedPreferences,
) : ClearableDataStore<Boolean> {

    override fun clear() {
        sharedPreferences.edit().apply {
            remove(COMPATIBILITY_OVERRIDE_KEY)
        }.apply()
    }

    override fun get(): Maybe<Boolean> = Maybe
        .create<Boolean> { emitter ->
            if (sharedPreferences.contains(COMPATIBILITY_OVERRIDE_KEY)) {
                emitter.onSuccess(sharedPreferences.getBoolean(COMPATIBILITY_OVERRIDE_KEY, false))
            } else {
                emitter.onComplete()
            }
        }
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())

    /**
     * store uses commit, so the write has finished before completion is signalled, whereas clear
     * uses apply.
     */
    override fun store(data: Boolean): Completable = Completable
        .create { emitter ->
            sharedPreferences.edit().apply {
                putBoolean(COMPATIBILITY_OVERRIDE_KEY, data)
            }.commit()
            emitter.onComplete()
        }
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())

    companion object {
        const val COMPATIBILITY_OVERRIDE_KEY = "COMPATIBILITY_OVERRIDE_KEY"
    }
}
