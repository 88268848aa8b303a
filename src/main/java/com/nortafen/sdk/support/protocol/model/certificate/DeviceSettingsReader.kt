package com.nortafen.sdk.support.protocol.model.certificate

import com.nortafen.sdk.common.DeviceSetting

/**
 * Reads the settings a reader reports: a certificate nested under 0xB7, one field per setting
 * keyed by its type (as SetSettingsCommand writes them).
 */
object DeviceSettingsReader {
    private const val SETTINGS_TAG = 0xB7.toByte()

    @JvmStatic
    fun containsSettings(certificate: UniKeyCertificate): Boolean = certificate.getData(SETTINGS_TAG) != null

    /** The settings in the order of their types; none without the 0xB7 field. */
    @JvmStatic
    fun readSettings(certificate: UniKeyCertificate): List<DeviceSetting> {
        val settings = UniKeyCertificate(certificate.getData(SETTINGS_TAG) ?: return emptyList())
        return (DeviceSetting.INSIDE_LED..DeviceSetting.CARD_FORMATS_ENABLED).mapNotNull { type ->
            settings.getData(type.toByte())?.let { DeviceSetting(type, it) }
        }
    }
}
