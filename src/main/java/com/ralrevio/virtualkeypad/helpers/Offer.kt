/*
 * A jdeferred Promise that can also be cancelled.
 */
package com.ralrevio.virtualkeypad.helpers

import org.jdeferred.Promise

interface Offer<T, U, V> : Promise<T, U, V> {
    fun cancel()
}
