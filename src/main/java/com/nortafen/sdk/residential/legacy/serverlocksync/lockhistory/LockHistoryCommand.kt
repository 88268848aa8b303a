/*
 * Asks the lock for its history, starting from the last history sequence number stored for that
 * lock. populateDiqr looks up the stored sequence numbers for the connection's client and writes
 * two tagged values into the certificate. shouldCancel drops the command only when the lock is
 * known and lacks the history feature. LockManager is fetched through a Provider at each check.
 */
package com.nortafen.sdk.residential.legacy.serverlocksync.lockhistory

import com.nortafen.sdk.residential.persistence.LockManager
import com.nortafen.sdk.support.protocol.model.ConnectionInfo
import com.nortafen.sdk.support.protocol.model.certificate.UniKeyCertificate
import com.nortafen.sdk.support.protocol.model.commands.Command
import com.nortafen.sdk.support.util.ByteUtil
import javax.inject.Inject
import javax.inject.Provider

class LockHistoryCommand @Inject constructor(
    private val lockManagerProvider: Provider<LockManager>,
    private val lockHistoryService: LockHistoryService
) : Command {

    override val type: Byte
        get() = 25

    override fun populateDiqr(certificate: UniKeyCertificate, connectionInfo: ConnectionInfo) {
        // The tags are written only inside the subscriber. If the Maybe completes empty, with no
        // stored row, the certificate gets neither tag.
        lockHistoryService.getSequenceNumbersMaybe(connectionInfo.clientId).subscribe { sequenceNumbers ->
            // History sequence number tag, truncated to 4 bytes
            certificate.putData(
                (-68).toByte(),
                ByteUtil.longToByteArray(sequenceNumbers.historySequenceNumber).copyOf(4)
            )
            // Message type tag
            certificate.putData((-80).toByte(), type)
        }
    }

    override fun shouldCancel(connectionInfo: ConnectionInfo): Boolean {
        // A lock that LockManager does not know yields null here, and then the command is not
        // cancelled.
        val lockManager = lockManagerProvider.get()
        val lockDescriptor = lockManager.getLock(connectionInfo.clientId.toString())
        // 16384: lock history feature flag
        return lockDescriptor != null && !lockDescriptor.hasFeatureEnabled(16384)
    }

    override fun toString(): String = "Type: $type"
}
