/*
 * Shows a full-screen card form, checks its fields locally, then asks StripeHelper to verify the
 * card and delivers the resulting Token through a single promise. The init block builds the dialog
 * and wires its buttons, and reading card shows the dialog and returns that promise. A successful
 * verification resolves the promise and dismisses the dialog. Dismissing while the promise is
 * still pending, or an exception during setup, rejects it with null.
 */
package com.ralrevio.virtualkeypad.dialogs

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.helpers.StripeHelper
import com.ralrevio.virtualkeypad.helpers.Validator
import com.ralrevio.virtualkeypad.helpers.ViewHelper
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.managers.SpinnerManager
import com.stripe.android.model.Card
import com.stripe.android.model.Token
import org.jdeferred.Deferred
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject

class CardDialog(private val context: Context) {
	lateinit var dialog: Dialog
	lateinit var view: View
	lateinit var numberView: TextView
	lateinit var cvcView: TextView
	lateinit var monthView: TextView
	lateinit var yearView: TextView
	lateinit var errorView: TextView
	/**
	 * Every read of card returns this same promise, and the isPending check on dismiss keeps it
	 * from being settled twice.
	 */
	private val cardPromise: Deferred<Token, Exception, Any> = DeferredObject()

	init {
		try {
			dialog = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
			view = LayoutInflater.from(context).inflate(R.layout.card_form, null)
			ViewHelper.keepViewAwake(dialog)
			numberView = ViewHelper.find(view, R.id.card_number) as TextView
			cvcView = ViewHelper.find(view, R.id.card_cvc) as TextView
			monthView = ViewHelper.find(view, R.id.card_month) as TextView
			yearView = ViewHelper.find(view, R.id.card_year) as TextView
			errorView = ViewHelper.find(view, R.id.form_errors) as TextView
			view.findViewById<View>(R.id.save_button).setOnClickListener { addCard() }
			view.findViewById<View>(R.id.back_button).setOnClickListener { dialog.dismiss() }
			// Closing the dialog without a verified card rejects the pending promise
			dialog.setOnDismissListener {
				if(cardPromise.isPending)
					cardPromise.reject(null)
			}
		} catch(e: Exception) {
			Logger.log(Logger.Level.ERROR, "CardDialog", e.message)
			cardPromise.reject(null)
		}
	}

	private fun addCard() {
		val validator = Validator()
		validator.validate(numberView, Validator.present).validate(cvcView, Validator.present).validate(yearView, Validator.present).validate(monthView, Validator.present)
		if(!validator.valid()) return
		// Month and year text become Ints for the Card, and each validate call below marks its own
		// field, so the user sees every card error at once instead of only the first.
		val card = Card(numberView.text.toString(), monthView.text.toString().toInt(), yearView.text.toString().toInt(), cvcView.text.toString())
		var validCard = true
		if(!card.validateNumber()) {
			numberView.error = context.getString(R.string.invalid_card_number)
			validCard = false
		}
		if(!card.validateCVC()) {
			cvcView.error = context.getString(R.string.invalid_card_cvc)
			validCard = false
		}
		if(!card.validateExpMonth()) {
			monthView.error = context.getString(R.string.invalid_card_month)
			validCard = false
		}
		if(!card.validateExpYear()) {
			yearView.error = context.getString(R.string.invalid_card_year)
			validCard = false
		}
		if(!validCard)
			return
		SpinnerManager.spin(view)
		// The promise resolves before dismiss, so the dismiss listener finds it settled and does
		// not reject it; on failure the dialog stays open showing the message.
		StripeHelper.verifyCard(card).done {
			cardPromise.resolve(it)
			dialog.dismiss()
		}.fail {
			errorView.text = it.localizedMessage
		}.always { _, _, _ ->
			SpinnerManager.unspin(view)
		}
	}

	val card: Promise<Token, Exception, Any>
		get() {
			// If init threw before dialog or view was set, nothing is shown and the promise
			// returned has already been rejected.
			if(!::dialog.isInitialized || !::view.isInitialized)
				return cardPromise.promise()
			dialog.show()
			dialog.setContentView(view)
			return cardPromise.promise()
		}
}
