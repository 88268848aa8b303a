/*
 * Holds two replaceable command lists, default and target, and on each build call produces an
 * independent queue from whichever list useTargetCommands selects. The builder's methods are
 * synchronized on the builder instance, so setters and build do not interleave. Each built queue
 * copies the chosen list, so later setters do not change queues already handed out.
 */
package com.nortafen.sdk.support.protocol.model.commands

import com.nortafen.sdk.support.logging.UnikeyLogTags
import com.nortafen.sdk.support.logging.Unilog

import java.util.Deque
import java.util.LinkedList

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class PendingCommandDequeBuilder @Inject constructor() : PendingCommandsBuilder {
    @Synchronized
    override fun build(): PendingCommands {
        // The list is chosen when build runs, not when the lists are set, so flipping the flag
        // affects only later builds.
        return if (useTargetCommands) {
            Unilog.i(UnikeyLogTags.ACCESS_CONTROL_DEVICE_COMM_STATE, "Creating instance of target commands")
            PendingCommandsDequeue(targetCommands)
        } else {
            Unilog.i(UnikeyLogTags.ACCESS_CONTROL_DEVICE_COMM_STATE, "Creating instance of default commands")
            PendingCommandsDequeue(commands)
        }
    }

    @get:Synchronized
    @set:Synchronized
    override var useTargetCommands = false

    private val commands = LinkedList<Command>()
    private val targetCommands = LinkedList<Command>()

    @Synchronized
    override fun setCommands(vararg commands: Command) {
        Unilog.i(
            UnikeyLogTags.ACCESS_CONTROL_DEVICE_COMM_STATE,
            "Setting commands to: ${commandsToString(commands)}"
        )
        this.commands.clear()
        commands.forEach {
            this.commands.add(it)
        }
    }

    @Synchronized
    override fun setTargetCommands(vararg commands: Command) {
        Unilog.i(
            UnikeyLogTags.ACCESS_CONTROL_DEVICE_COMM_STATE,
            "Setting target commands to: ${commandsToString(commands)}"
        )
        targetCommands.clear()
        commands.forEach {
            targetCommands.add(it)
        }
    }

    private fun commandsToString(commands: Array<out Command>): String {
        // Masking with 0xFF prints the type as unsigned hex, so the byte 0xB0 is logged as 0xB0
        // rather than as a negative number.
        return commands.joinToString(", ") { String.format("0x%02X", it.type.toInt() and 0xFF) }
    }

    internal class PendingCommandsDequeue(commandQueue: Deque<Command>) : PendingCommands {

        private val pendingCommands = LinkedList<Command>()

        @get:Synchronized
        override val first: Command
            get() {
                // The init block guarantees at least one element, so reading the head here does
                // not throw on an empty deque.
                return pendingCommands.first
            }

        @get:Synchronized
        override val rest: Deque<Command>
            get() {
                // Returns a fresh copy minus the head and leaves the held queue unchanged, so
                // first and rest can be read repeatedly.
                val newQueue = LinkedList(pendingCommands)
                newQueue.poll()
                return newQueue
            }

        init {
            // An empty queue falls back to a single command of type 0
            if (commandQueue.isNotEmpty()) {
                pendingCommands.addAll(commandQueue)
            } else {
                pendingCommands.add(CommandValue(0.toByte()))
            }
        }
    }
}
