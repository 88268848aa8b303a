// Stand-in for the reader protocol state machines (not available: a BLE device protocol engine):
// they pass connect/disconnect and the reader's status writes to the phone-side delegates and
// otherwise answer nothing, so an exchange never reaches a reader result.
package com.nortafen.sdk.protocol.statemachine

import com.nortafen.sdk.protocol.machine.DeviceProtocolMachineDelegate

/** What the phone's GATT server events drive. */
interface ProtocolMachineHandler {
    fun connect()
    fun disconnect()
    fun pushAuditCertificate()
    fun auditStorageCleared()
    fun commandReadRequested(step: Int)
    fun dataReadRequested(step: Int, offset: Int)
    fun dataWritten(step: Int, offset: Int)
    fun statusWritten(step: Int)
}

class DeviceProtocolMachine(private val delegate: DeviceProtocolMachineDelegate) : ProtocolMachineHandler,
    com.nortafen.sdk.protocol.machine.ProtocolMachineHandler {

    override fun connect() = delegate.onConnect()

    override fun disconnect() = delegate.onDisconnect()

    override fun pushAuditCertificate() {}

    override fun auditStorageCleared() {}

    override fun commandReadRequested(step: Int) = delegate.readPendingCommand(this)

    override fun dataReadRequested(step: Int, offset: Int) = delegate.nullCommand()

    override fun dataWritten(step: Int, offset: Int) {}

    override fun statusWritten(step: Int) = delegate.parseStatus(this)

    override fun abort() = disconnect()

    override fun challengeFailed() = disconnect()

    override fun pendingCommandSent(step: Int) {}

    override fun secretFound() {}

    override fun secretNotFound() = disconnect()

    override fun upgradeBegun(step: Int) {}

    override fun statusAcknowledged(step: Int) {}

    override fun statusCleared() {}

    override fun statusSet() {}

    override fun enrollFailed() = disconnect()

    override fun enrollSucceeded(step: Int) {}

    override fun keyPresentNotified() {}
}

/** What the server machine asks of the phone side. */
interface ServerProtocolMachineDelegate {
    fun onConnect()
    fun onDisconnect()
    fun readCertificate()
    fun certificateWritten()
}

class ServerProtocolMachine(private val delegate: ServerProtocolMachineDelegate) {
    fun connect() = delegate.onConnect()

    fun disconnect() = delegate.onDisconnect()

    fun readCertificate() = delegate.readCertificate()

    fun certificateWritten() = delegate.certificateWritten()
}
