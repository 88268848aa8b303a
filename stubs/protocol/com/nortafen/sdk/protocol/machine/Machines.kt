// Stand-in for the reader protocol machines (not available: a BLE device protocol engine): the
// machines keep their handler and take the events the phone-side delegates send them, but run no
// reader exchange of their own, so a session ends without a result (the callers' "no reader" path).
package com.nortafen.sdk.protocol.machine

/** The session a sub-machine reports to. */
interface ProtocolMachineHandler {
    fun abort()
    fun challengeFailed()
    fun pendingCommandSent(step: Int)
    fun secretFound()
    fun secretNotFound()
    fun upgradeBegun(step: Int)
    fun statusAcknowledged(step: Int)
    fun statusCleared()
    fun statusSet()
    fun enrollFailed()
    fun enrollSucceeded(step: Int)
    fun keyPresentNotified()
}

/** A sub-machine: the events the delegates may send it. */
open class Machine {
    protected var session: ProtocolMachineHandler? = null

    fun setHandler(handler: ProtocolMachineHandler?) {
        session = handler
    }

    open fun disconnect() { session?.abort() }
    open fun next() {}
    open fun awaitResponse() {}
    open fun terminate() { disconnect() }
    open fun complete() {}
    open fun onAccepted() {}
    open fun verificationResultReady() {}
    open fun onConfirmation() {}
    open fun onEnrollStatusOk() {}
    open fun onStatusOk() {}
    open fun onStatusError() { disconnect() }
    open fun onAcknowledged() {}
    open fun onKeyStatusOk() {}
    open fun onKeyStatusError() { disconnect() }
    open fun noSharedSecret() { disconnect() }
    open fun secretSent() {}
    open fun sendNextSetting() {}
    open fun finish() {}
}

interface StubProtocolDelegate
interface ChallengeResponseProtocolDelegate
interface DbuClientChallengeResponseProtocolDelegate
interface FirmwareUpgradeProtocolDelegate

interface KeyPresentProtocolDelegate {
    fun sendWebServerCert(vKeyPresent: KeyPresentProtocolMachine, step: Int, tag: Int)
    fun sendMobileDeviceCert(vKeyPresent: KeyPresentProtocolMachine, step: Int, tag: Int)
    fun sendPermissionCert(vKeyPresent: KeyPresentProtocolMachine, step: Int, tag: Int)
    fun sendSequenceCounter(vKeyPresent: KeyPresentProtocolMachine, counterValue: Long, tag: Int)
    fun sendSecretForHardware(vKeyPresent: KeyPresentProtocolMachine, step: Int, tag: Int)
    fun sendHmac(vKeyPresent: KeyPresentProtocolMachine, step: Int, tag: Int)
    fun appendMacInput(vKeyPresent: KeyPresentProtocolMachine, step: Int, tag: Int)
    fun processResponse(vKeyPresent: KeyPresentProtocolMachine, tag: Int)
    fun ignoreStep(vKeyPresent: KeyPresentProtocolMachine, step: Int, tag: Int)
    fun skipStep(vKeyPresent: KeyPresentProtocolMachine, step: Int, tag: Int)
    fun loadSharedSecret(vKeyPresent: KeyPresentProtocolMachine)
}

interface ServerVerificationProtocolDelegate {
    fun startVerification(machine: ServerVerificationProtocolMachine)
    fun sendChallengeHash(machine: ServerVerificationProtocolMachine)
    fun sendEmptyResponse(machine: ServerVerificationProtocolMachine)
    fun appendResponseBytes(machine: ServerVerificationProtocolMachine)
    fun sendEmptyPrompt(machine: ServerVerificationProtocolMachine)
    fun sendMultiByteCommand(machine: ServerVerificationProtocolMachine)
    fun processResponse(machine: ServerVerificationProtocolMachine, step: Int)
}

interface TapToEnrollProtocolDelegate {
    fun startEnroll(machine: TapToEnrollProtocolMachine)
    fun processResponse(machine: TapToEnrollProtocolMachine, tag: Int)
    fun sendWebServerCert(machine: TapToEnrollProtocolMachine, step: Int, tag: Int)
    fun sendZeroPadding(machine: TapToEnrollProtocolMachine, tag: Int)
    fun receiveDeviceNonce(machine: TapToEnrollProtocolMachine, step: Int, tag: Int)
    fun generateClientRandom(machine: TapToEnrollProtocolMachine, step: Int, tag: Int)
    fun sendCounter(machine: TapToEnrollProtocolMachine, counter: Int, tag: Int)
    fun receiveHardwareCert(machine: TapToEnrollProtocolMachine, step: Int, tag: Int)
    fun receiveDeviceSecret(machine: TapToEnrollProtocolMachine, step: Int, tag: Int)
    fun receiveSignedData(machine: TapToEnrollProtocolMachine, step: Int, tag: Int)
    fun sendMobileDeviceCert(machine: TapToEnrollProtocolMachine, step: Int, tag: Int)
}

open class ChallengeResponseProtocolMachine : Machine()
open class DbuClientChallengeResponseProtocolMachine : Machine()
open class FirmwareUpgradeProtocolMachine : Machine()
open class KeyPresentProtocolMachine : Machine()
open class MagnetometerCalibrationProtocolMachine : Machine()
open class ServerVerificationProtocolMachine : Machine()
open class TapToEnrollProtocolMachine : Machine()

class ChallengeResponseMachine(val delegate: ChallengeResponseProtocolDelegate, val version: Int) : ChallengeResponseProtocolMachine()
class DbuClientChallengeResponseMachineWrapper(val delegate: DbuClientChallengeResponseProtocolDelegate) : DbuClientChallengeResponseProtocolMachine()
class FirmwareUpgradeMachineWrapper(val delegate: FirmwareUpgradeProtocolDelegate) : FirmwareUpgradeProtocolMachine()
class KeyPresentMachineWrapper(val delegate: KeyPresentProtocolDelegate, val version: Int) : KeyPresentProtocolMachine()
class MagnetometerCalibrationMachineWrapper(val delegate: StubProtocolDelegate) : MagnetometerCalibrationProtocolMachine()
class ServerVerificationMachineWrapper(val delegate: ServerVerificationProtocolDelegate) : ServerVerificationProtocolMachine()
class TapToEnrollMachineWrapper(val delegate: TapToEnrollProtocolDelegate) : TapToEnrollProtocolMachine()

/** What the device machine asks of the phone side. */
interface DeviceProtocolMachineDelegate {
    fun createDeviceChallengeResponseProtocolMachine(handler: ProtocolMachineHandler, version: Long): ChallengeResponseProtocolMachine
    fun disposeDeviceChallengeResponseProtocolMachine(dut: ChallengeResponseProtocolMachine)
    fun createDeviceDbuClientChallengeResponseProtocolMachine(): DbuClientChallengeResponseProtocolMachine
    fun disposeDeviceDbuClientChallengeResponseProtocolMachine(dut: DbuClientChallengeResponseProtocolMachine)
    fun createDeviceFirmwareUpgradeProtocolMachine(handler: ProtocolMachineHandler): FirmwareUpgradeProtocolMachine
    fun disposeDeviceFirmwareUpgradeProtocolMachine(dut: FirmwareUpgradeProtocolMachine)
    fun createDeviceKeyPresentProtocolMachine(handler: ProtocolMachineHandler, version: Long): KeyPresentProtocolMachine
    fun disposeDeviceKeyPresentProtocolMachine(dut: KeyPresentProtocolMachine)
    fun createDeviceServerVerificationProtocolMachine(handler: ProtocolMachineHandler): ServerVerificationProtocolMachine
    fun disposeDeviceServerVerificationProtocolMachine(dut: ServerVerificationProtocolMachine)
    fun createDeviceTapToEnrollProtocolMachine(handler: ProtocolMachineHandler): TapToEnrollProtocolMachine
    fun disposeDeviceTapToEnrollProtocolMachine(dut: TapToEnrollProtocolMachine)
    fun deviceEnrolled()
    fun firmwareUpgraded()
    fun onDisconnect()
    fun clientChallengeResponseSuccess()
    fun challengeResponseFailed(handler: ProtocolMachineHandler)
    fun clientChallengeResponseFailed()
    fun challengeResponseSuccess()
    fun onError(handler: ProtocolMachineHandler)
    fun onConnect()
    fun tapToEnrollCommand()
    fun readPendingCommand(handler: ProtocolMachineHandler)
    fun dispatchByLockUUID(handler: ProtocolMachineHandler)
    fun firmwareUpgradeCommand(handler: ProtocolMachineHandler)
    fun keyPresentCommand()
    fun hmacSetup()
    fun nullCommand()
    fun parseStatus(handler: ProtocolMachineHandler)
    fun writeLockUUID()
    fun readDeviceUUID()
}
