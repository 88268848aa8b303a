/*
 * Builds the settings command, whose populateDiqr writes either the queued device settings or a
 * fixed pair of fields into the outgoing certificate.
 */
package com.nortafen.sdk.support.protocol.model.commands

import com.nortafen.sdk.common.DeviceSetting
import com.nortafen.sdk.support.protocol.machinedelegateimpl.PendingSettings
import com.nortafen.sdk.support.protocol.model.ConnectionInfo
import com.nortafen.sdk.support.protocol.model.certificate.UniKeyCertificate

internal class SetSettingsCommand(private val pendingSettings: PendingSettings) : Command {

    override val type: Byte
        get() = 0xB0.toByte()

    private fun putSettings(certificate: UniKeyCertificate, settings: List<DeviceSetting>) {
        // Each setting becomes one field of a nested certificate keyed by its setting type, and
        // the serialized nested certificate is stored under 0xB7.
        val cert = UniKeyCertificate()
        settings.forEach {
            cert.putData(it.settingType.toByte(), it.data)
        }
        certificate.putData(0xB7.toByte(), cert.asByteArray())
    }

    override fun populateDiqr(certificate: UniKeyCertificate, connectionInfo: ConnectionInfo) {
        super.populateDiqr(certificate, connectionInfo)
        when {
            pendingSettings.empty() || pendingSettings.isFinished() -> {
                certificate.putData(0xB0.toByte(), 0xB0.toByte())
                certificate.putData(0xB6.toByte(), 0x3A.toByte())
            }
            else -> {
                putSettings(certificate, pendingSettings.get())
                // Settings are read with get before clear, so they are copied into the certificate
                // before being dropped.
                pendingSettings.clear()
            }
        }
    }
}
