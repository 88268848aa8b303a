package com.nortafen.sdk.support.protocol.machinedelegateimpl.upc.result

import com.nortafen.sdk.support.protocol.model.certificate.DeviceStatusCertificate

/**
 * One link of the chain that handles a result certificate from the reader.
 */
internal interface ResultHandler {
    fun handleResult(resultCertificate: DeviceStatusCertificate)
    fun setSuccessor(successor: ResultHandler)
}
