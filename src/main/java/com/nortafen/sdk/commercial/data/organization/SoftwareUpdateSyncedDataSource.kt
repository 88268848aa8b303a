/*
 * Wraps the parameterized software-update source so the fetch runs on the IO scheduler and results
 * arrive on the Android main thread. It also turns the Maybe into a Single for callers such as the
 * upgrade info source.
 */
package com.nortafen.sdk.commercial.data.organization

import com.nortafen.sdk.commercial.network.admin.values.GetSoftwareUpdateResponse
import com.nortafen.sdk.common.sync.ParameterizedDataSource

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import javax.inject.Inject

class SoftwareUpdateSyncedDataSource @Inject constructor(
    private val getSoftwareUpdateResponsesDataSource: ParameterizedDataSource<GetSoftwareUpdateResponse, String>
) {

    fun getSoftwareUpdate(readerId: String): Single<GetSoftwareUpdateResponse> {
        return getSoftwareUpdateResponsesDataSource.get(readerId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .toSingle()
    }
}
