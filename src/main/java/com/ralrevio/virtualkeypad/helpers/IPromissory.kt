/*
 * Suspending access to a possibly null value, with refresh and clearing.
 */
package com.ralrevio.virtualkeypad.helpers

interface IPromissory<T> {
    suspend fun get(): T?
    suspend fun get(refresh: Boolean): T?
    fun clear()
}
