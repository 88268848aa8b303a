/*
 * Gson-mapped server reply after lock history is posted; the JSON key lastHistorySequenceNumber
 * fills historySequenceNumber, and the other keys match their property names.
 */
package com.nortafen.sdk.residential.legacy.serverlocksync.lockhistory.data.remote.response

import com.google.gson.annotations.SerializedName

import java.util.UUID

class LockHistoryResponse(
    @SerializedName("lockId") val lockId: UUID,
    @SerializedName("sequenceNumber") val sequenceNumber: Long,
    @SerializedName("lastHistorySequenceNumber") val historySequenceNumber: Long
)
