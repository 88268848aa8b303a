/*
 * Builds the command of type 0x1A, which writes the given position byte unchanged under data tag
 * 0xbe. Unlike the session-timeout command, it does not call the default populateDiqr first.
 */
package com.nortafen.sdk.residential

import com.nortafen.sdk.support.protocol.model.ConnectionInfo
import com.nortafen.sdk.support.protocol.model.certificate.UniKeyCertificate
import com.nortafen.sdk.support.protocol.model.commands.Command

internal class SetDoorPositionCommand(private val positionPercentage: Byte): Command {
    override val type: Byte
        get() = 0x1A

    override fun populateDiqr(certificate: UniKeyCertificate, connectionInfo: ConnectionInfo) {
        certificate.putData(0xbe.toByte(), positionPercentage)
    }

}
