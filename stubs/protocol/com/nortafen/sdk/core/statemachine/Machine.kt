// Stand-in for the protocol engine's certificate-exchange state machine interface (not available: a
// BLE device protocol engine): just the events the phone-side state delegates send it.
package com.nortafen.sdk.core.statemachine

interface Machine {
    fun disconnect()
    fun onPermissionVerificationStarted()
    fun onChallengeHashMissing()
    fun onChallengeHashReady()
    fun terminate()
    fun onCommandSent()
    fun onPermittedCommandSent()
    fun onSettingsCommandSent()
    fun onUpgradeCommandSent()
}
