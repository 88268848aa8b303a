package com.nortafen.sdk.support.protocol.model.certificate

import android.os.Parcel

/**
 * Reads what HardwarePublicCertificate.writeToParcel writes: the length, then the bytes.
 */
object ParcelByteReader {
    @JvmStatic
    fun read(parcel: Parcel): ByteArray {
        val bytes = ByteArray(parcel.readInt())
        parcel.readByteArray(bytes)
        return bytes
    }
}
