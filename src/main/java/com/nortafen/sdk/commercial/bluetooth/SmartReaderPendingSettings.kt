package com.nortafen.sdk.commercial.bluetooth

import com.nortafen.sdk.support.protocol.machinedelegateimpl.PendingSettings

/**
 * The pending settings of a reader configuration.
 */
class SmartReaderPendingSettings : PendingSettings()
