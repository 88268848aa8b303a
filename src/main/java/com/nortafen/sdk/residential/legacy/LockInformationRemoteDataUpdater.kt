/*
 * Sends a lock information certificate to the server and turns the reply into a Maybe: a
 * certificate string on success, empty when none is returned, or an error when the reply can't be
 * read.
 */
package com.nortafen.sdk.residential.legacy

import android.content.Context

import com.nortafen.sdk.common.sync.DataUpdater
import com.nortafen.sdk.residential.network.legacy.NetworkManager
import com.nortafen.sdk.residential.network.legacy.response.KevoResponse
import com.nortafen.sdk.support.logging.Unilog
import com.nortafen.sdk.support.protocol.callback.model.LockInformationCertResult

import io.reactivex.Maybe

import javax.inject.Inject
import javax.inject.Singleton

import org.json.JSONException
import org.json.JSONObject

@Singleton
class LockInformationRemoteDataUpdater @Inject constructor(private val appContext: Context) : DataUpdater<LockInformationCertResult, String> {
    override fun update(result: LockInformationCertResult): Maybe<String> {
        // The emitter is finished from the response callback, so the Maybe ends only when
        // handleResponse runs.
        return Maybe.create { emitter ->
            NetworkManager.sendRequest(appContext, object : PutLockInformationCertRequest(result){
                override fun handleResponse(
                    context: Context,
                    response: KevoResponse<JSONObject>?
                ) {
                    Unilog.v("Server responded with a status code of ${response!!.statusCode} while attempting to put a new LIC")
                    val payload = response.payload
                    // Any status other than 200 completes empty rather than failing, so callers
                    // treat it as no certificate.
                    if (response.statusCode == 200) {
                        try {
                            // getString throws JSONException if the field is missing, and that is
                            // reported as an error.
                            val serverTimingInfo = payload.getString("serverTimingInformationCertificate")
                            // A "null" string means no certificate was returned
                            if (serverTimingInfo != "null") {
                                emitter.onSuccess(serverTimingInfo)
                            } else {
                                emitter.onComplete()
                            }
                        } catch (e: JSONException) {
                            // The repository's timeout, retry and onErrorComplete chain absorbs
                            // this error.
                            emitter.onError(e)
                        }
                    } else {
                        emitter.onComplete()
                    }
                }
            })
        }
    }
}
