package com.nortafen.sdk.residential

import com.nortafen.sdk.support.protocol.model.ConnectionInfo
import com.nortafen.sdk.support.protocol.model.certificate.UniKeyCertificate
import com.nortafen.sdk.support.protocol.model.commands.Command

/**
 * Gets the current bolt lock position.
 *
 * @param shouldCancel Supply a lambda that accepts no parameters and returns a Boolean. If the
 *   check returns true the command will cancel. (Useful for aborting the processing of the
 *   request after the connection has been established but before the service command is
 *   executed).
 */
class GetBoltPosition(private val shouldCancel: (() -> Boolean)? = null): Command {
    override val type: Byte
        get() = 0x12.toByte()

    /**
     * Adds no data beyond what the inherited implementation writes.
     */
    override fun populateDiqr(certificate: UniKeyCertificate, connectionInfo: ConnectionInfo) {
        super.populateDiqr(certificate, connectionInfo)
    }

    /**
     * When a lambda is supplied, its answer alone decides cancellation; the inherited check runs
     * only when no lambda was given.
     */
    override fun shouldCancel(connectionInfo: ConnectionInfo): Boolean = shouldCancel?.invoke() ?: super.shouldCancel(connectionInfo)
}
