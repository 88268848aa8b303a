/*
 * Implements a command from a plain type byte plus an optional cancel rule supplied by the caller.
 */
package com.nortafen.sdk.support.protocol.model.commands

import com.nortafen.sdk.support.protocol.model.ConnectionInfo

class CommandValue @JvmOverloads constructor(override val type: Byte, private val shouldCancelCondition: CommandShouldCancelCondition? = null) :
    Command {

    override fun shouldCancel(connectionInfo: ConnectionInfo): Boolean {
        // Without a condition the command never cancels.
        return shouldCancelCondition?.shouldCancel(connectionInfo) ?: false
    }

    interface CommandShouldCancelCondition {
        fun shouldCancel(connectionInfo: ConnectionInfo): Boolean
    }
}
