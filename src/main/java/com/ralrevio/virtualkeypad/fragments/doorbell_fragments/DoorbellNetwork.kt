package com.ralrevio.virtualkeypad.fragments.doorbell_fragments

import java.io.Serializable

/**
 * A Wi-Fi network the doorbell reports over Bluetooth; signalStrength is a percentage.
 */
class DoorbellNetwork(val ssid: String, val signalStrength: Int) : Serializable
