package com.nortafen.sdk.support.protocol.model

/**
 * A bolt position reported by a reader, with the hardware info read with it.
 */
class BoltPosition(val hardwareInfo: HardwareInfo) {
    val lockState get() = hardwareInfo.lockState
}
