package com.nortafen.sdk.support.protocol.model.commands

/**
 * Holds the default commands and the target commands (for a connection the phone asked for) and
 * builds the pending commands of the next connection.
 */
interface PendingCommandsBuilder {
    var useTargetCommands: Boolean
    fun setCommands(vararg commands: Command)
    fun setTargetCommands(vararg commands: Command)
    fun build(): PendingCommands
}
