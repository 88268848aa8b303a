package com.nortafen.sdk.common.compatibility.model

/**
 * Defines what hardware-specific settings need to be applied and limitations the BLE subsystem
 * needs to deal with.
 *
 * Invalid values throw an [IllegalArgumentException] on construction.
 *
 * @param antennaOffset the antenna signal gain to apply automatically on the device.
 * @param responseMtuMaxBytes maximum data chunk size the device can send back to the controller.
 * Set to [DEFAULT_RESPONSE_MTU_MAX_BYTES] if no restriction applies.
 * @param hasAdvertiseLimitation whether devices can advertise a lock inside a scan filter window.
 * @param hasScanningLimitation whether devices can scan for locks inside a scan filter window.
 * @param hasDurationLimitation whether a limit applies regarding the maximum amount of time
 * locks can stay connected.
 * @param hasSlowModeLimitation whether devices are to reduce their usage of radio packets over
 * the air.
 */
data class DeviceCompatibilityInfo(
    val antennaOffset: Int,
    val responseMtuMaxBytes: Int,
    val hasAdvertiseLimitation: Boolean,
    val hasScanningLimitation: Boolean,
    val hasDurationLimitation: Boolean,
    val hasSlowModeLimitation: Boolean
) {

    companion object {

        /** Default ARC value. */
        const val DEFAULT_ANTENNA_OFFSET = 0

        /** Minimum ARC level. */
        const val MIN_ARC_LEVEL = 0

        /** Maximum ARC level. */
        const val MAX_ARC_LEVEL = 30

        /** No MTU maximum is defined if this is provided as the responseMtuMaxBytes. */
        const val DEFAULT_RESPONSE_MTU_MAX_BYTES = 0

        /** Minimum number of bytes to be used to negotiate MTU size. */
        const val MIN_TX_BYTES = 22

        /** Maximum number of bytes to be used to negotiate MTU size. */
        const val MAX_TX_BYTES = 230
    }

    // Any defined MTU maximum counts as a transfer limitation.
    val hasTransferLimitation = responseMtuMaxBytes != DEFAULT_RESPONSE_MTU_MAX_BYTES

    /**
     * copy() also calls the constructor, so an invalid copy throws here too.
     */
    init {
        // The range is inclusive: 0 and 30 pass, while -1 or 31 throws.
        if (antennaOffset < MIN_ARC_LEVEL || antennaOffset > MAX_ARC_LEVEL) {
            throw IllegalArgumentException("Invalid ARC level specified")
        }
        // Zero means no MTU maximum and skips the range check. Any other value must fall in
        // 22..230 inclusive, so 1..21 or 231 throws.
        if (responseMtuMaxBytes != DEFAULT_RESPONSE_MTU_MAX_BYTES) {
            if (responseMtuMaxBytes < MIN_TX_BYTES || responseMtuMaxBytes > MAX_TX_BYTES) {
                throw IllegalArgumentException("Invalid MTU transmit size specified")
            }
        }
    }
}
