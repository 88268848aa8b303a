package com.ralrevio.virtualkeypad.tabs

import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.OnDemandManager
import com.ralrevio.virtualkeypad.managers.SpinnerManager
import com.ralrevio.virtualkeypad.managers.spin
import com.ralrevio.virtualkeypad.models.ControlSystem
import com.ralrevio.virtualkeypad.models.ScheduledEvent

/**
 * Update the specified ScheduledEvent. Shows a spinner during the process. On success, it
 * re-retrieves Panel info and the view is updated. On exit, the spinner is removed.
 *
 * @param event A ScheduledEvent to update.
 */
internal fun OnDemandTab.PaymentAdapter.updateEvent(event: ScheduledEvent) {
    // Panel info is fetched again only after the update returns, so credit, list and form show the
    // new state. currentSystem!! throws if no system is selected.
    tab.uiTryTo({
        tab.root.spin()
        OnDemandManager.updateEvent(event)

        val cs: ControlSystem = ControlSystemsManager.currentSystem!!
        OnDemandManager.getPanelInfo(cs.id)

        tab.updateCredit()
        tab.adapter.notifyDataSetChanged()
        tab.updateForm()
    }, {
        SpinnerManager.unspin(tab.root)
    })
}
