/*
 * Runs after a card token is obtained. It shows a spinner and registers the token's id as a card,
 * then refreshes the payment option, adds days and rebuilds the schedule, all inside the tab's
 * uiTryTo block.
 */
package com.ralrevio.virtualkeypad.tabs

import com.ralrevio.virtualkeypad.api.APIError
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.managers.PaymentManager
import com.ralrevio.virtualkeypad.managers.SpinnerManager
import com.stripe.android.model.Token
import org.jdeferred.DoneCallback

/**
 * Stripe methods that follow a successful input of a credit card.
 *
 * @param tab
 *  A parent OnDemandTab.
 */
internal class TokenDoneCallback(private val tab: OnDemandTab) : DoneCallback<Token> {
    override fun onDone(token: Token) {
        SpinnerManager.spin(tab.root)
        tab.uiTryTo(
                coroutine = {
                    PaymentManager.addCard(token.id)
                    tab.updatePaymentOption()
                    tab.addDays(false)
                    tab.makeSchedule(false)
                },
                `catch` = { t: Throwable ->
                    if (t is APIError) {
                        // An APIError is shown to the user with its message and reported as
                        // handled by returning true. Any other throwable returns false, and the
                        // final block removes the spinner.
                        DialogHelper.alert(tab.context, t.message)
                        true
                    } else false
                },
                `final` = {
                    SpinnerManager.unspin(tab.root)
                }
        )
    }
}
