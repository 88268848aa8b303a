/*
 * Shows the saved payment cards in a list and lets the user add a card, pick the default card or
 * delete one. The adapter keeps no copy of the cards and reads PaymentManager.cards on every call.
 * Each change goes to PaymentManager inside uiTryTo, then notifyDataSetChanged makes the list
 * re-read the manager's cards. Default and delete actions show a spinner over the list while the
 * change runs.
 */
package com.ralrevio.virtualkeypad

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView

import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.ViewHelper
import com.ralrevio.virtualkeypad.managers.PaymentManager
import com.ralrevio.virtualkeypad.managers.SpinnerManager
import com.loopj.android.image.SmartImageView
import com.stripe.android.model.Token

import org.apache.commons.lang3.text.StrSubstitutor
import org.jdeferred.DoneCallback

class PaymentManagementActivity : ApplicationActivity() {
    override var contentViewId = R.layout.activity_payment

    internal lateinit var listView: ListView
    private lateinit var adapter: PaymentAdapter

    override fun init() {
        // The adapter is attached here, so the list fills from PaymentManager.cards as soon as the
        // screen is laid out.
        listView = ViewHelper.find(this, R.id.cards_list) as ListView
        adapter = PaymentAdapter()
        listView.adapter = adapter

        // Inflated with a null parent and not attached, because the list itself places it below
        // the card rows.
        val footer = LayoutInflater.from(this)
                .inflate(R.layout.add_card_partial, null, false)

        footer.findViewById<View>(R.id.add_card).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // cardForm can return null, and then the click does nothing; otherwise the
                    // callback runs with the Token the form produced.
                    val p = DialogHelper.cardForm(this@PaymentManagementActivity)
                    if (p != null) {
                        p.done(object : DoneCallback<Token> {
                                        override fun onDone(result: Token) {
                                            uiTryTo {
                                                // Only the token id is passed to the manager; the
                                                // refresh afterwards is what makes the new card show
                                                // up in the list.
                                                PaymentManager.addCard(result.id)
                                                adapter.notifyDataSetChanged()
                                            }
                                        }
                        })
                    }
                }
            }
        )

        listView.addFooterView(footer)

        // The !! throws if the layout has no back_button.
        val backButton = findViewById<View>(R.id.back_button)!!
        backButton.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    finish()
                }
            }
        )
    }

    private inner class PaymentAdapter : BaseAdapter() {
        override fun getCount() = PaymentManager.cards.size

        /**
         * The position must be below getCount, or the lookup in PaymentManager.cards fails.
         */
        override fun getItem(position: Int) = PaymentManager.cards.get(position)

        /**
         * Ids are just positions, so a card's id shifts when a card above it is deleted.
         */
        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup) : View {
            // Recycled rows keep their old listeners until the lines below replace them with ones
            // bound to this row's card.
            val result = convertView ?:
                    LayoutInflater.from(this@PaymentManagementActivity).inflate(R.layout.partial_paycard, parent, false)

            val card = getItem(position)

            (ViewHelper.find(result, R.id.logo) as SmartImageView).setImageUrl(card.logo)

            val radio = ViewHelper.find(result, R.id.radio) as RadioButton
            radio.setChecked(card.isDefault)

            radio.setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            // The new default is set before the update is sent; if the update
                            // throws, the old value is put back and the error is passed on, and
                            // the finally block refreshes the list so the radio shows the real
                            // state.
                            val wasDefault = card.isDefault
                            card.isDefault = true
                            SpinnerManager.spin(parent)
                            uiTryTo {
                                try {
                                    PaymentManager.updateCard(card)
                                } catch (e: Exception) {
                                    card.isDefault = wasDefault
                                    throw e
                                } finally {
                                    SpinnerManager.unspin(parent)
                                    notifyDataSetChanged()
                                }
                            }
                        }
                    }
            )

            result.findViewById<View>(R.id.delete_button).setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            SpinnerManager.spin(parent)
                            uiTryTo {
                                try {
                                    // The spinner is always removed, but the list refreshes only
                                    // if the delete did not throw.
                                    PaymentManager.deleteCard(card.id)
                                } finally {
                                    SpinnerManager.unspin(parent)
                                }
                                notifyDataSetChanged()
                            }
                        }
                    }
            )

            val expirationText = ViewHelper.find(result, R.id.expiration_section) as TextView
            // StrSubstitutor fills ${month} and ${year} in the template; for expMonth 3 and
            // expYear 2025, a template of "${month}/${year}" gives "3/2025", with no zero padding.
            val tmpl = getString(R.string.expiration_shorthand)
            val context = HashMap<String,String>()

            context["month"] = Integer.toString(card.expMonth)
            context["year"] = Integer.toString(card.expYear)
            expirationText.setText(
                StrSubstitutor(context).replace(tmpl)
            )

            (ViewHelper.find(result, R.id.last4) as TextView).setText(card.last4)

            return result
        }
    }

}
