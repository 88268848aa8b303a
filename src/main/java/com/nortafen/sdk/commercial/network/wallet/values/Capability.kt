/*
 * Describes whether one capability type is available. Both enums print their lowercase wire names
 * through toString.
 */
package com.nortafen.sdk.commercial.network.wallet.values

import android.os.Parcelable
import com.google.auto.value.AutoValue

/**
 * Availability status of a single capability, identified by its type.
 */
@AutoValue
abstract class Capability : Parcelable {

    abstract val status: Availability
    abstract val type: Type

    enum class Type(private val serializedName: String) {
        SOFTWARE_UPDATE("software_update"),
        SETTINGS("settings"),
        PAIR("pair"),
        CARD_DATA("card_data");

        /**
         * JSON output relies on this: SOFTWARE_UPDATE prints as software_update, which
         * CapabilityJsonAdapter uppercases back to the constant name.
         */
        override fun toString(): String = serializedName
    }

    enum class Availability(private val serializedName: String) {
        AVAILABLE("available"),
        UNAVAILABLE("unavailable");

        override fun toString(): String = serializedName
    }

    companion object {
        fun create(type: Type, availability: Availability): Capability =
            AutoValue_Capability(type, availability)
    }
}
