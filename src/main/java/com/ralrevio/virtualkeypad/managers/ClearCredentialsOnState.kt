/*
 * On full logout, wipes stored usercodes and both fingerprint sets; panels are forgotten for every
 * state passed.
 */
package com.ralrevio.virtualkeypad.managers

object ClearCredentialsOnState : (State) -> Unit {
    override fun invoke(state: State) {
        if (state.isFullLogout) {
            DataManager.clear("usercodes")
            DataManager.clear("fingerprints")
            DataManager.clear("disarmFingerprints")
        }
        ControlSystemsManager.forgetPanels()
    }
}
