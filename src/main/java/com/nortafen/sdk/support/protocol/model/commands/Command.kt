/*
 * Describes a command by its one-byte type; by default a command never cancels and adds nothing to
 * the outgoing certificate.
 */
package com.nortafen.sdk.support.protocol.model.commands

import com.nortafen.sdk.support.protocol.model.ConnectionInfo
import com.nortafen.sdk.support.protocol.model.certificate.UniKeyCertificate

interface Command {

    val type: Byte

    fun shouldCancel(connectionInfo: ConnectionInfo): Boolean {
        return false
    }

    fun populateDiqr(certificate: UniKeyCertificate, connectionInfo: ConnectionInfo) {}
}
