/*
 * Saves and loads a DeviceInfoResult as JSON in SharedPreferences under one key, using a Moshi
 * adapter that is created lazily on first use. get reads the preferences as soon as it is called,
 * not on subscription. It maps an absent key or a JsonDataException to empty, and any other
 * failure to an error. store writes with apply, so completion can be signalled before the write
 * reaches disk.
 */
package com.nortafen.sdk.common.compatibility.persistence

import android.content.SharedPreferences
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import com.nortafen.sdk.common.compatibility.network.DeviceInfoResult
import com.nortafen.sdk.common.compatibility.network.DeviceInfoResultJsonAdapter
import com.nortafen.sdk.common.sync.ClearableDataStore
import com.nortafen.sdk.support.logging.UnikeyLogTags
import com.nortafen.sdk.support.logging.Unilog
import io.reactivex.Completable
import io.reactivex.Maybe
import javax.inject.Inject

class DeviceInfoStore @Inject constructor(
    private val sharedPreferences: SharedPreferences,
    private val moshi: Moshi,
) : ClearableDataStore<DeviceInfoResult> {
    private val jsonAdapterLazy = lazy { DeviceInfoResultJsonAdapter(moshi) }
    private val jsonAdapter: DeviceInfoResultJsonAdapter
            by jsonAdapterLazy

    override fun clear() {
        sharedPreferences.edit().apply {
            remove(DEVICE_INFO_KEY)
        }.apply()
    }

    override fun get(): Maybe<DeviceInfoResult> {
        val jsonResult = sharedPreferences.getString(DEVICE_INFO_KEY, null)
        return if (jsonResult != null) {
            try {
                // The non-null assertion turns a stored JSON null into a NullPointerException,
                // which the generic catch reports as an error.
                Maybe.just(jsonAdapter.fromJson(jsonResult)!!)
            } catch (e: JsonDataException) {
                // A JsonDataException, such as one from a field shape changed by migration, is
                // treated like a missing entry, so DeviceInfoService falls back to a failed
                // result.
                Unilog.e(UnikeyLogTags.DATA_FAILURE, "Failed to retrieve DeviceInfo due to migration", e)
                Maybe.empty()
            } catch (e: Exception) {
                Unilog.e(UnikeyLogTags.DATA_FAILURE, "Unknown error when retrieving DeviceInfo", e)
                Maybe.error(e)
            }
        } else Maybe.empty()
    }

    override fun store(data: DeviceInfoResult): Completable =
        Completable.create { emitter ->
            sharedPreferences.edit().apply {
                putString(DEVICE_INFO_KEY, jsonAdapter.toJson(data))
            }.apply()
            emitter.onComplete()
        }

    private companion object {
        const val DEVICE_INFO_KEY = "deviceInfoKey"
    }
}
