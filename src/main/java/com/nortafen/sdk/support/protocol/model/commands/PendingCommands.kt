package com.nortafen.sdk.support.protocol.model.commands

import java.util.Deque

/**
 * The commands for one connection: the first one runs now, the rest after it.
 */
interface PendingCommands {
    val first: Command
    val rest: Deque<Command>
}
