/*
 * Fetches a reader's software-update response from the admin client, keyed by reader id. It
 * exposes the result as a Maybe, the same source type that SoftwareUpdateSyncedDataSource
 * consumes.
 */
package com.nortafen.sdk.commercial.data.organization

import com.nortafen.sdk.commercial.network.admin.AdminClient
import com.nortafen.sdk.commercial.network.admin.values.GetSoftwareUpdateResponse
import com.nortafen.sdk.common.sync.ParameterizedDataSource

import io.reactivex.Maybe

import javax.inject.Inject

class NetworkOtaUpdateParameterizedDataSource @Inject constructor(
    private val adminClient: AdminClient
) : ParameterizedDataSource<GetSoftwareUpdateResponse, String> {
    override fun get(readerId: String): Maybe<GetSoftwareUpdateResponse> {
        return adminClient.getSoftwareUpdate(readerId).toMaybe()
    }
}
