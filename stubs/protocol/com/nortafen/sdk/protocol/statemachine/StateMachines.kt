// Stand-in for the reader protocol state machines (not available: a BLE device protocol engine):
// the device machine passes connect/disconnect and the reader's status writes to the phone-side
// delegates; the server machine runs the certificate exchange that ends in the reader's result.
package com.nortafen.sdk.protocol.statemachine

import com.nortafen.sdk.core.statemachine.Machine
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
    fun sendVerifyRequest()
    fun onVerifyPermissionCertificate(machine: Machine)
    fun onResultCertificate(machine: Machine)
}

/**
 * The certificate exchange: the reader reads the phone's verify request, writes its answer (a
 * refusal ends the exchange), then writes the result of the phone's command. No online
 * verification runs (no challenge hash comes back), so the challenge events change nothing.
 */
class ServerProtocolMachine(private val delegate: ServerProtocolMachineDelegate) : Machine {
    private enum class State { VERIFY, RESULT, DONE }

    private var state = State.DONE

    fun connect() {
        state = State.VERIFY
        delegate.onConnect()
    }

    override fun disconnect() {
        state = State.DONE
        delegate.onDisconnect()
    }

    fun readCertificate() = if (state == State.VERIFY) delegate.sendVerifyRequest() else delegate.readCertificate()

    fun certificateWritten() {
        delegate.certificateWritten()
        when (state) {
            State.VERIFY -> delegate.onVerifyPermissionCertificate(this)
            State.RESULT -> delegate.onResultCertificate(this)
            State.DONE -> {}
        }
    }

    override fun onPermissionVerificationStarted() {
        state = State.RESULT
    }

    override fun onChallengeHashMissing() {}

    override fun onChallengeHashReady() {}

    override fun terminate() = disconnect()

    /** A command went out: its result comes next. */
    override fun onCommandSent() {
        state = State.RESULT
    }

    override fun onPermittedCommandSent() = onCommandSent()

    override fun onSettingsCommandSent() = onCommandSent()

    override fun onUpgradeCommandSent() = onCommandSent()
}
