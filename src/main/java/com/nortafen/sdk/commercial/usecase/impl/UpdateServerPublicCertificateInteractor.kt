/*
 * Ensures a server public certificate is held in the local store, fetching it once over the
 * network when it is absent. The returned Completable does its work on each subscription. If the
 * store already holds a certificate, it completes at once without making a request. Otherwise it
 * runs the server info call synchronously on the subscribing thread, stores a non-blank
 * certificate and completes, or signals a UniKeyException.
 */
package com.nortafen.sdk.commercial.usecase.impl

import com.nortafen.sdk.common.ExceptionType
import com.nortafen.sdk.common.UniKeyException
import com.nortafen.sdk.common.usecase.UpdateServerPublicCertificate
import com.nortafen.sdk.residential.auth.network.ServerInfoJson
import com.nortafen.sdk.residential.network.authorization.ServerInfoClient
import com.nortafen.sdk.residential.persistence.UniKeyCertificateStore
import com.nortafen.sdk.support.logging.Unilog

import io.reactivex.Completable

import javax.inject.Inject

/**
 * @suppress
 *
 * Stores the server certificate locally
 */
internal class UpdateServerPublicCertificateInteractor @Inject constructor(
    private val serverInfoClient: ServerInfoClient,
    private val uniKeyCertificateStore: UniKeyCertificateStore
) : UpdateServerPublicCertificate {

    override fun invoke(): Completable {
        return Completable.create { emitter ->
            if (uniKeyCertificateStore.getServerPublicCertificate() != null) {
                emitter.onComplete()
            } else {
                try {
                    val response = serverInfoClient.get().execute()

                    if (response.isSuccessful) {
                        val certificate = response.body()?.serverPublicCertificate()
                        // Null and blank values both count as missing, so an empty certificate is
                        // never stored.
                        if (!certificate.isNullOrBlank()) {
                            uniKeyCertificateStore.setServerPublicCertificate(response.body()?.serverPublicCertificate())
                            emitter.onComplete()
                        } else {
                            emitter.tryOnError(UniKeyException(exception = IllegalStateException("Server certificate is missing")))
                        }
                    } else {
                        // An HTTP status with no matching ExceptionType code maps to UNKNOWN, so
                        // 500 gives UNKNOWN while 401 gives INVALID_HEADER.
                        val exception =
                            UniKeyException(ExceptionType.getExceptionTypeByCode(response.code()))
                        emitter.tryOnError(exception)
                    }
                } catch (e: Exception) {
                    Unilog.e("Failed to retrieve server certificate!")
                    // tryOnError drops the error instead of routing it to the global handler when
                    // the subscriber has already disposed.
                    emitter.tryOnError(UniKeyException(exception = e))
                }
            }
        }
    }
}
