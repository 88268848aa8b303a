package com.nortafen.sdk.support.protocol.model

/**
 * What last moved the door, as the reader reports it.
 */
enum class Change {
    NONE, MANUAL, POWERED, PENDING, UNKNOWN
}
