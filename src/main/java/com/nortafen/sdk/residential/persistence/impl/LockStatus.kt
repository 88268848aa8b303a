package com.nortafen.sdk.residential.persistence.impl

import com.nortafen.sdk.residential.key.Hardware

/**
 * The bolt state a lock last reported, and when.
 */
class LockStatus(val state: Hardware.LockState?, val stateTime: String?)
