/*
 * Turns Stripe's callback-based card tokenization into a jdeferred promise that resolves with the
 * token or rejects with an exception.
 */
package com.ralrevio.virtualkeypad.helpers

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.managers.PaymentManager
import com.stripe.android.Stripe
import com.stripe.android.TokenCallback
import com.stripe.android.model.Card
import com.stripe.android.model.Token
import com.stripe.exception.AuthenticationException
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject

object StripeHelper
{
	fun verifyCard(card: Card): Promise<Token, Exception, Int>
	{
		val d = DeferredObject<Token, Exception, Int>()

		// Without a key, the promise is rejected at once with a localized error and no request is
		// made.
		if(PaymentManager.stripeKey == null)
		{
			d.reject(Exception(VirtualKeypadApplication.instance.getString(R.string.stripe_error)))
			return d.promise()
		}

		try
		{
			// Tokenization runs asynchronously, so the returned promise may still be pending and
			// settles later in one of these callbacks.
			Stripe(PaymentManager.stripeKey !!).createToken(
				card,
				object : TokenCallback()
				{
					override fun onError(error: Exception)
					{
						d.reject(error)
					}

					override fun onSuccess(token: Token)
					{
						d.resolve(token)
					}
				})
		}
		catch(e: AuthenticationException)
		{
			d.reject(e)
		}

		return d.promise()
	}
}
