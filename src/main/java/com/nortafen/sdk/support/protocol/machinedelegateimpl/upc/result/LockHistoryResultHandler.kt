/*
 * Handles lock history replies for command 25. It fires the history callback with the lock id and
 * history string and, when the device reports result 2, queues another history request. Other
 * commands pass to the successor, while command 25 ends the chain here.
 */
package com.nortafen.sdk.support.protocol.machinedelegateimpl.upc.result

import com.nortafen.sdk.support.logging.UnikeyLogTags
import com.nortafen.sdk.support.logging.Unilog
import com.nortafen.sdk.support.protocol.callback.LockHistoryReceivedCallback
import com.nortafen.sdk.support.protocol.callback.UniKeyProtocolCallbackManager
import com.nortafen.sdk.support.protocol.callback.model.LockHistoryCertResult
import com.nortafen.sdk.support.protocol.model.ConnectionInfo
import com.nortafen.sdk.support.protocol.model.certificate.DeviceStatusCertificate
import com.nortafen.sdk.support.protocol.model.commands.Command
import com.nortafen.sdk.support.protocol.model.commands.CommandValue

import java.util.Deque

internal class LockHistoryResultHandler(
        private val callbackManager: UniKeyProtocolCallbackManager,
        private val connectionInfo: ConnectionInfo,
        private val commandsQueue: Deque<Command>) : ChainedResultHandler() {

    override fun handleResult(resultCertificate: DeviceStatusCertificate) {
        Unilog.d("handling result")
        // command 25: get lock history
        if (connectionInfo.singleByteCommand.type == 25.toByte()) {

            // On result 2 another lock history request is queued right away.
            if (resultCertificate.result == 2.toByte()) {
                // add puts the new request at the tail of the deque, behind any commands already
                // waiting.
                commandsQueue.add(CommandValue(25.toByte()))
            }
            // The callback fires for every reply, including those with result 2, so a listener can
            // be called once per queued request.
            val historyResult = buildLockHistoryResult(resultCertificate)

            Unilog.v(
                UnikeyLogTags.ACCESS_CONTROL_DEVICE_COMM_STATE,
                "Sending off Lock History to callbacks"
            )
            callbackManager.fireCallback(LockHistoryReceivedCallback::class.java, historyResult)
        } else {
            getSuccessor().handleResult(resultCertificate)
        }
    }

    private fun buildLockHistoryResult(cert: DeviceStatusCertificate): LockHistoryCertResult {
        // The lock id is the client id's string form, the same way the upgrade result carries it.
        val lockId = connectionInfo.clientId.toString()
        val lockHistoryCert = cert.getLockHistoryString()

        return LockHistoryCertResult(lockId, lockHistoryCert)
    }
}
