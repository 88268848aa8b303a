/*
 * Builds the command of type 0x17, which carries a one-byte timeout value under data tag 0xc0.
 */
package com.nortafen.sdk.residential

import com.nortafen.sdk.support.protocol.model.ConnectionInfo
import com.nortafen.sdk.support.protocol.model.certificate.UniKeyCertificate
import com.nortafen.sdk.support.protocol.model.commands.Command

internal class SetSessionTimeoutCommand(private val timeoutValue: Byte): Command {

    override val type: Byte
        get() = 0x17

    override fun populateDiqr(certificate: UniKeyCertificate, connectionInfo: ConnectionInfo) {
        // The default populateDiqr runs first, so anything it writes comes before the timeout
        // entry.
        super.populateDiqr(certificate, connectionInfo)
        certificate.putData(0xc0.toByte(), timeoutValue)
    }

}
