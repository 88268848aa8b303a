/*
 * Pairs a setting type code with its raw byte payload and lets it travel between Android
 * components as a Parcelable. Equality, hashing and toString are written by hand so they use the
 * array's contents. The parcel is written and read in the same field order, int first, then bytes.
 */
package com.nortafen.sdk.common

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.IntDef
import androidx.annotation.Keep
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

// Equals classes that contain a byte array
@SuppressLint("UnsafeOptInUsageError")
@Keep
data class DeviceSetting(
    @Type
    val settingType: Int,
    val data: ByteArray
) : Parcelable {
    /**
     * Lint-only constraint on settingType values; it is dropped at compile time and does not check
     * values at runtime.
     */
    @Keep
    @Retention(AnnotationRetention.SOURCE)
    @IntDef(
        INSIDE_LED, TRIPLE_TAP, BEEP, AUTO_LOCK, ANIMATIONS,
        BUZZER_ALARM, INSIDE_OUTSIDE_DETECTION, BRUSH_DETECTION, FORCED_ENTRY,
        RSSI_THRESHOLD, LOW_POWER_MODE, LF_PROX_TYPE, WIEGAND_FORMAT, DOOR_ORIENTATION,
        AUTO_CONNECT
    )
    annotation class Type

    override fun describeContents(): Int = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DeviceSetting

        if (settingType != other.settingType) return false
        if (!data.contentEquals(other.data)) return false

        return true
    }

    override fun hashCode(): Int {
        // Combines both fields by content, so equal settings hash alike; for example type 3 with
        // data [1] gives 3 * 31 + 32 = 125.
        return settingType * 31 + data.contentHashCode()
    }

    override fun toString(): String {
        return "DeviceSetting(settingType=$settingType, data=${data.contentToString()})"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(settingType)
        parcel.writeByteArray(data)
    }

    class Creator : Parcelable.Creator<DeviceSetting> {
        /**
         * Reads must follow the writeToParcel order, and data is never written as null, so
         * createByteArray returns an array here.
         */
        override fun createFromParcel(parcel: Parcel) = DeviceSetting(
            settingType = parcel.readInt(),
            // readByteArray doesn't behave as expected since it expects a non-cleared byte array
            data = parcel.createByteArray()!!
        )

        override fun newArray(size: Int) = arrayOfNulls<DeviceSetting>(size)
    }

    companion object {
        const val INSIDE_LED = 1
        const val TRIPLE_TAP = 2
        const val BEEP = 3
        const val AUTO_LOCK = 4
        const val ANIMATIONS = 5
        const val BUZZER_ALARM = 6
        const val INSIDE_OUTSIDE_DETECTION = 7
        const val BRUSH_DETECTION = 8
        const val FORCED_ENTRY = 9
        const val RSSI_THRESHOLD = 10
        const val LOW_POWER_MODE = 11
        const val LF_PROX_TYPE = 12
        const val WIEGAND_FORMAT = 13
        const val DOOR_ORIENTATION = 14
        const val AUTO_CONNECT = 15
        const val CARD_FORMATS_ENABLED = 16

        /**
         * Android looks up this static field by name to rebuild instances, so it must stay a
         * JvmField.
         */
        @JvmField val CREATOR: Parcelable.Creator<DeviceSetting> = Creator()
    }
}
