/*
 * Starts three fetches through awaitAll: the Stripe key, the saved cards and the on-demand panel
 * info. load suspends on the call and needs a current control system.
 */
package com.ralrevio.virtualkeypad.tabs

import com.ralrevio.virtualkeypad.awaitAll
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.OnDemandManager
import com.ralrevio.virtualkeypad.managers.PaymentManager

internal class ResumeLoader {
  suspend fun load() {
    awaitAll(
        { PaymentManager.getStripeKey() },
        { PaymentManager.getCards() },
        { OnDemandManager.getPanelInfo(ControlSystemsManager.currentSystem!!.id) }
    )
  }
}
