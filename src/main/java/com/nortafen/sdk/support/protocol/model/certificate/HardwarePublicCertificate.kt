/*
 * Wraps a hardware public certificate so it can be passed between Android components as a
 * Parcelable and read for its hardware type. writeToParcel stores the serialized bytes, and the
 * parcel constructor rebuilds the certificate from them through ParcelByteReader, so writing and
 * reading must agree on the same layout.
 */
package com.nortafen.sdk.support.protocol.model.certificate

import android.os.Parcel
import android.os.Parcelable

import com.nortafen.sdk.support.logging.UnikeyLogTags
import com.nortafen.sdk.support.logging.Unilog
import com.nortafen.sdk.support.util.ByteUtil

class HardwarePublicCertificate : UniKeyCertificate, Parcelable {
    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which Android's Parcelable mechanism looks
         * up by that name.
         */
        @JvmField
        val CREATOR = HardwarePublicCertificateParcelCreator()
    }

    constructor(bytes: ByteArray) : super(bytes)

    constructor(parcel: Parcel) : this(ParcelByteReader.read(parcel))

    val hardwareType: Int
        get() {
            val data = getData(0x73.toByte())
            if (data == null) {
                Unilog.e(UnikeyLogTags.ACCESS_CONTROL_DEVICE_COMM_FAILURE, "CERT_FIELD_TYPE_UNIKEY_HARDWARE_TYPE does not exist")
                return -1
            }
            // The 0x73 field is decoded as a short, while an absent field is logged and reported
            // as -1.
            return ByteUtil.byteArrayToShort(data).toInt()
        }

    fun asBase64EncodedString(): String {
        return ByteUtil.encodeToString(asByteArray())
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        val byteArray = asByteArray()
        parcel.writeInt(byteArray.size)
        parcel.writeByteArray(byteArray)
    }

    class HardwarePublicCertificateParcelCreator : Parcelable.Creator<HardwarePublicCertificate> {
        override fun createFromParcel(parcel: Parcel): HardwarePublicCertificate {
            return HardwarePublicCertificate(parcel)
        }

        override fun newArray(size: Int): Array<HardwarePublicCertificate?> {
            return arrayOfNulls(size)
        }
    }
}
