/*
 * Moves subscription of a DeviceInfoResult Single onto the io scheduler and delivery onto the
 * Android main thread, so the lookup's work runs off the main thread while callers receive results
 * on it.
 */
package com.nortafen.sdk.common.compatibility.network

import io.reactivex.Single
import io.reactivex.SingleTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

internal object IoToMainThreadTransformer : SingleTransformer<DeviceInfoResult, DeviceInfoResult> {
    override fun apply(single: Single<DeviceInfoResult>): Single<DeviceInfoResult> = single
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
}
