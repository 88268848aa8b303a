/*
 * Checks a device status certificate's signature and result code, then either hands the
 * certificate to the next handler or shuts down the lock connection. Shutting down builds a
 * zero-type certificate from CertProvider, dispatches it wrapped, sends its bytes through the
 * message buffer and then terminates the state machine, in that order.
 */
package com.nortafen.sdk.support.protocol.machinedelegateimpl.upc.result

import com.nortafen.sdk.core.statemachine.Machine
import com.nortafen.sdk.residential.persistence.SdkDataStore
import com.nortafen.sdk.support.logging.UnikeyLogTags
import com.nortafen.sdk.support.logging.Unilog
import com.nortafen.sdk.support.protocol.callback.UniKeyProtocolCallbackManager
import com.nortafen.sdk.support.protocol.machinedelegateimpl.upc.CertProvider
import com.nortafen.sdk.support.protocol.machinedelegateimpl.upc.LoggingCertificateSigner
import com.nortafen.sdk.support.protocol.machinedelegateimpl.upc.handleResultCode
import com.nortafen.sdk.support.protocol.model.ConnectionInfo
import com.nortafen.sdk.support.protocol.model.MessageBuffer
import com.nortafen.sdk.support.protocol.model.certificate.DeviceStatusCertificate
import com.nortafen.sdk.support.util.CertificateWrapper
import com.nortafen.sdk.support.util.Dispatcher

/**
 * Handle result logic for kill connection
 */
internal class KillConnectionResultHandler(
    private val callbackManager: UniKeyProtocolCallbackManager,
    private val transportCache: MessageBuffer,
    private val sdkDataStore: SdkDataStore,
    private val connectionInfo: ConnectionInfo,
    private val certProvider: CertProvider,
    private val loggingCertificateSigner: LoggingCertificateSigner,
    private val machine: Machine
): ChainedResultHandler() {

    private fun killConnection(machine: Machine) {
        Unilog.i(UnikeyLogTags.ACCESS_CONTROL_DEVICE_COMM_STATE, "Killing connection with lock")
        val disconnect = certProvider.buildCertificateWithZeroType()
        Dispatcher.dispatch(CertificateWrapper(disconnect))
        transportCache.send(disconnect.asByteArray())
        // Termination comes last, after the disconnect bytes have been passed to the message
        // buffer; the machine used is the class's own, passed in from handleResult.
        machine.terminate()
    }

    override fun handleResult(resultCertificate: DeviceStatusCertificate) {
        // Verification runs first, and the shared result handling runs only for a verified
        // certificate.
        val verified = loggingCertificateSigner.verifyCertificate(resultCertificate)
        val resultHandled = verified && handleResultCode(connectionInfo, sdkDataStore, callbackManager, resultCertificate.result)
        // Only a verified certificate whose result code handleResultCode reports as not handled
        // continues down the chain. An unverified certificate, or one for which handleResultCode
        // returns true, ends the connection instead.
        if (verified && !resultHandled) {
            getSuccessor().handleResult(resultCertificate)
        } else {
            killConnection(machine)
        }
    }

}
