/*
 * Keeps a shared list of a user's orders, loaded page by page. In getSummary, the Pager calls the
 * first lambda for each page to fetch and parse orders, rethrowing failures through
 * APIParser.errorFor, and the second lambda gives it each order's id. A logout callback registered
 * at init clears the list.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.OrdersAPI
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.helpers.Pager
import com.ralrevio.virtualkeypad.models.Order
import java.util.Collections

object OrderManager {
    val PANEL = "panel"
    val WAP = "wap"

    var orders = mutableListOf<Order>()

    init {
        LoginManager.onLogout {
            orders.clear()
        }
    }


    suspend fun getSummary(userId: Int): List<Order> {
        val pager = Pager<Order>({ page ->
            val deferred = OrdersAPI.getSummary(userId, page)
            val arrayParser = APIParser.namedArrayParser
            try {
                arrayParser.parse(deferred.await(), Order::class.java)
            } catch (e: Exception) {
                throw APIParser.errorFor(e)
            }
        }, { order -> order.id })
        val newOrders = pager.load()
        // Replaces earlier entries, so repeated calls never hold one order twice.
        orders.clear()
        orders.addAll(newOrders)
        // Sorts by descending id, so 3, 9, 5 becomes 9, 5, 3 and getMostRecentOrder finds the
        // highest-id panel order; the returned newOrders stays unsorted.
        Collections.sort(orders) {a, b -> b.id - a.id}
        return newOrders
    }

    fun getMostRecentOrder(): Order? {
        return orders.find { it.orderTypes.contains(PANEL) }
    }
}
