/*
 * Holds a lock's sequence number and its history sequence number as one immutable value.
 */
package com.nortafen.sdk.support.protocol.model

data class LockSequenceNumbers(val sequenceNumber: Long, val historySequenceNumber: Long)
