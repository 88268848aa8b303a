/*
 * Posts a lock history certificate to the server and turns the reply into a Maybe. Each
 * subscription builds a PostLockHistoryRequest subclass whose handleResponse signals the emitter,
 * then sends it through NetworkManager. The Maybe emits a parsed LockHistoryResponse on HTTP 200
 * and completes empty for any other status or a null response.
 */
package com.nortafen.sdk.residential.legacy.serverlocksync.lockhistory.data.remote

import android.content.Context
import com.google.gson.Gson
import com.nortafen.sdk.common.sync.DataUpdater
import com.nortafen.sdk.residential.legacy.serverlocksync.lockhistory.data.remote.request.PostLockHistoryRequest
import com.nortafen.sdk.residential.legacy.serverlocksync.lockhistory.data.remote.response.LockHistoryResponse
import com.nortafen.sdk.residential.network.legacy.NetworkManager
import com.nortafen.sdk.residential.network.legacy.response.KevoResponse
import com.nortafen.sdk.support.logging.Unilog
import com.nortafen.sdk.support.protocol.callback.model.LockHistoryCertResult
import io.reactivex.Maybe
import org.json.JSONObject
import java.net.HttpURLConnection
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class LockHistoryRemoteDataUpdater @Inject constructor(private val appContext: Context) :
    DataUpdater<LockHistoryCertResult, LockHistoryResponse> {

    /**
     * The result is known only when NetworkManager calls handleResponse. Each subscription creates
     * and sends a separate request.
     */
    override fun update(result: LockHistoryCertResult): Maybe<LockHistoryResponse> {
        return Maybe.create { emitter ->
            val request = object : PostLockHistoryRequest(result) {
                override fun handleResponse(context: Context, response: KevoResponse<JSONObject>?) {
                    Unilog.v("Server responded with ${response?.statusCode} on a lock history post")
                    // Any status other than 200, for example 201 or 204, is treated like a failure
                    // and completes empty.
                    if (response != null && response.statusCode == HttpURLConnection.HTTP_OK) {
                        // The JSONObject payload is turned back into a string and parsed with a
                        // new Gson into LockHistoryResponse. Its lockId and sequence numbers are
                        // what SequenceNumberLocalDataStore.store writes.
                        val lockHistoryResponse = Gson().fromJson(
                            response.payload.toString(),
                            LockHistoryResponse::class.java
                        )

                        emitter.onSuccess(lockHistoryResponse)
                    } else {
                        emitter.onComplete()
                    }
                }
            }
            // The request is sent only after the emitter is captured inside it, so handleResponse
            // always signals this subscription.
            NetworkManager.sendRequest(appContext, request)
        }
    }
}
