/*
 * Reads a device's status report out of a certificate whose fields are looked up by a one-byte key
 * through the inherited getData, and turns selected fields into enums, numbers and strings. Each
 * accessor reads its own key independently, so they can be called in any order. Most return null,
 * -1 or an Unknown value when their field is absent, while getByteValue requires its field to be
 * present. clearData is the only member here that changes the certificate.
 */
package com.nortafen.sdk.support.protocol.model.certificate

import com.nortafen.sdk.residential.persistence.BatteryChargeStatus
import com.nortafen.sdk.residential.persistence.MainPowerStatus
import com.nortafen.sdk.support.protocol.model.Change
import com.nortafen.sdk.support.protocol.model.DoorPosition
import com.nortafen.sdk.support.util.ByteUtil

class DeviceStatusCertificate : UniKeyCertificate {
    constructor(resultCert: ByteArray) : super(resultCert)

    val batteryChargeStatus: BatteryChargeStatus get() {
        // Only the first byte counts: 1 is Charging, 2 is NotCharging, and a missing field or any
        // other value gives Unknown.
        return when(getData(0xC1.toByte())?.first()?.toInt()) {
            1 -> BatteryChargeStatus.Charging
            2 -> BatteryChargeStatus.NotCharging
            else -> BatteryChargeStatus.Unknown
        }
    }

    fun asBase64EncodedString(): String {
        return ByteUtil.encodeToString(asByteArray())
    }

    val primaryByte: Int get() {
        val data = getData(0xB4.toByte())
        return if (data == null) -1 else data[0].toInt()
    }

    fun getFirmwareVersion(): String? {
        val data = getData(0x50.toByte())
        if (data == null || data.size <= 2)
            return null
        // The three bytes are joined in reverse order, so data of [a, b, c] yields c.b.a, and any
        // bytes past index 2 are ignored.
        return ByteUtil.unsignedByteToString(data[2]) + "." +
                ByteUtil.unsignedByteToString(data[1]) + "." +
                ByteUtil.unsignedByteToString(data[0])
    }

    val doorPosition: DoorPosition? get() {
        val data =
            getData(0xBE.toByte()) ?: return null
        // A present field of the wrong length is reported as position 0 with UNKNOWN, unlike an
        // absent field, which gives null.
        if (data.size != 2) {
            return DoorPosition(0, Change.UNKNOWN)
        }
        val qualifier: Change
        qualifier = when (data[1].toInt()) {
            0 -> Change.NONE
            1 -> Change.MANUAL
            2 -> Change.POWERED
            3 -> Change.PENDING
            else -> Change.UNKNOWN
        }
        return DoorPosition(data[0].toInt(), qualifier)
    }

    fun getLockHistoryString(): String {
        return ByteUtil.encodeToString(getData(0x60.toByte()))
    }

    fun getByteValue(): Int {
        // Has no fallback: if the 0xB5 field is absent this throws a NullPointerException, and
        // lockStatus inherits that precondition.
        return getData(0xB5.toByte())!![0].toInt()
    }

    /**
     * The bolt position the lock reports with an action result (the field 0xB5 of getByteValue).
     */
    val lockStatus: Int get() = getByteValue()

    /**
     * The model year is the optional byte (the version LockInformationCertHandler also reads).
     */
    val modelYear: Int? get() = getOptionalByte()

    val mainPowerStatus: MainPowerStatus get() {
        return when(getData(0xC2.toByte())?.first()?.toInt()) {
            1 -> MainPowerStatus.Available
            2 -> MainPowerStatus.Disconnected
            else -> MainPowerStatus.Unknown
        }
    }

    val dataAsInt: Int get() {
        return ByteUtil.byteArrayToInt(getData(0xBC.toByte()))
    }

    fun getOptionalByte(): Int? {
        return getData(0x13.toByte())?.get(0)?.toInt()
    }

    fun getEncodedData(): String? {
        return getData(0xA5.toByte())?.let {
            ByteUtil.encodeToString(it)
        }
    }

    fun clearData() {
        removeData(0x22.toByte())
    }
}
