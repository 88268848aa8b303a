/*
 * Fetches the Stripe key and the user's saved payment cards through PaymentAPI and keeps the
 * latest results in shared state. Each suspend method awaits one API call, parses the response
 * with an APIParser parser, and stores the parsed value in stripeKey or cards. Any failure is
 * rethrown as the error built by APIParser.errorFor. Card calls replace cards with the full list
 * the server returns, so getDefault reflects the last successful call.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.api.ParseError
import com.ralrevio.virtualkeypad.api.PaymentAPI
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.models.PayCard
import com.ralrevio.virtualkeypad.models.StripeKey

import org.json.JSONException

object PaymentManager {
    var stripeKey: String? = null
    /**
     * Empty until a card call succeeds; a failed call leaves the previous list unchanged.
     */
    var cards: List<PayCard> = ArrayList()

    suspend fun getStripeKey(): StripeKey {
        val parser = APIParser.plainSingletonParser
        return try {
            val response = PaymentAPI.stripeKey().await()
            return parser.parse(response, StripeKey()).also {
                // The key is cached only after parsing succeeds.
                stripeKey = it.key
            }
        } catch (e: Exception) {
            throw APIParser.errorFor(e)
        }
    }

    suspend fun getCards(): List<PayCard> {
        val parser = APIParser.namedArrayParser
        return try {
            val response = PaymentAPI.cards().await()
            return parser.parse(response, PayCard::class.java).also {
                cards = it
            }
        } catch (e: Exception) {
            throw APIParser.errorFor(e)
        }
    }

    suspend fun addCard(tokenId: String): List<PayCard> {
        val parser = APIParser.namedArrayParser
        return try {
            val response = PaymentAPI.addCard(tokenId).await()
            return parser.parse(response, PayCard::class.java).also {
                cards = it
            }
        } catch (e: Exception) {
            throw APIParser.errorFor(e)
        }
    }

    suspend fun updateCard(card: PayCard): List<PayCard> {
        try {
            // jsonify sits outside the inner try, so its JSONException becomes a ParseError
            // carrying the update-card message instead of going through errorFor.
            val json = card.jsonify()
            val parser = APIParser.namedArrayParser
            return try {
                val response = PaymentAPI.updateCard(card.id, json).await()
                return parser.parse(response, PayCard::class.java).also {
                    cards = it
                }
            } catch (e: Exception) {
                throw APIParser.errorFor(e)
            }
        } catch (e: JSONException) {
            throw ParseError(R.string.failed_to_update_card, e)
        }
    }

    suspend fun deleteCard(cardId: String): List<PayCard> {
        val parser = APIParser.namedArrayParser
        return try {
            val response = PaymentAPI.deleteCard(cardId).await()
            return parser.parse(response, PayCard::class.java).also {
                cards = it
            }
        } catch (e: Exception) {
            throw APIParser.errorFor(e)
        }
    }

    fun getDefault(): PayCard? {
        // Null when the list is empty or no card is default; if several are default, the first in
        // list order wins.
        return cards.firstOrNull { it.isDefault }
    }
}
