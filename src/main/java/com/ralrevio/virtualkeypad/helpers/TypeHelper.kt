/*
 * Offers a cast that returns null on a class mismatch, and a conversion of Boolean to 1 or 0.
 */
package com.ralrevio.virtualkeypad.helpers

object TypeHelper {

    fun <A> cast(o: Any, aClass: Class<A>): A? {
        return if (!aClass.isInstance(o))
            null
        else
            @Suppress("UNCHECKED_CAST")
            o as A
    }

    fun Boolean.toInt() = if (this) 1 else 0

}
