/*
 * Builds a Base64 HMAC-SHA512 tag over a request body followed by a server nonce and a client
 * nonce, keyed with a Base64-encoded secret.
 */
package com.nortafen.sdk.residential.network.authorization

import android.util.Base64

import com.nortafen.sdk.support.logging.UnikeyLogTags
import com.nortafen.sdk.support.logging.Unilog

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

internal class HeaderMacBuilder(
    private val secret: String,
    private val bodyData: ByteArray,
    private val serverNonce: String,
    private val clientNonce: String
) {

    /**
     * Any failure, such as malformed Base64 in the secret or nonces, is logged and yields an empty
     * string instead of throwing, so an empty result signals failure.
     */
    @Suppress("TooGenericExceptionCaught")
    fun compute(): String {
        try {
            val mac: Mac? = Mac.getInstance("HmacSHA512")
            if (mac != null) {
                val secretData: ByteArray = Base64.decode(secret, Base64.DEFAULT)
                val serverNonceData: ByteArray =
                    Base64.decode(serverNonce, Base64.DEFAULT)
                val clientNonceData: ByteArray =
                    Base64.decode(clientNonce, Base64.DEFAULT)
                mac.init(SecretKeySpec(secretData, mac.algorithm))
                // The buffer is body, then server nonce, then client nonce. For example, a 10-byte
                // body with two 16-byte nonces gives 42 bytes, with the server nonce at offset 10
                // and the client nonce at offset 26.
                val dataToMAC: ByteArray =
                    ByteArray(bodyData.size + serverNonceData.size + clientNonceData.size)

                System.arraycopy(bodyData, 0, dataToMAC, 0, bodyData.size)
                System.arraycopy(
                    serverNonceData, 0, dataToMAC,
                    bodyData.size, serverNonceData.size
                )
                System.arraycopy(
                    clientNonceData, 0, dataToMAC,
                    bodyData.size + serverNonceData.size, clientNonceData.size
                )
                val macData: ByteArray = mac.doFinal(dataToMAC)
                // SHA-512 yields 64 bytes, which NO_WRAP encodes as 88 characters with no line
                // breaks.
                return Base64.encodeToString(macData, 0, macData.size, Base64.NO_WRAP)
            }
        } catch (exception: Exception) {
            Unilog.wtf(
                UnikeyLogTags.DATA_FAILURE, exception,
                "error while computing hmac, serverNonce: $serverNonce, clientNonce: $clientNonce"
            )
        }
        return ""
    }
}
