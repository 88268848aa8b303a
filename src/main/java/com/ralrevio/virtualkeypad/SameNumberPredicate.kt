/*
 * Java Predicate that accepts any user code whose number equals, by Kotlin ==, the captured code's
 * number.
 */
package com.ralrevio.virtualkeypad

import com.ralrevio.virtualkeypad.models.UserCode

import java.util.function.Predicate

class SameNumberPredicate<T>(private val code: UserCode) : Predicate<UserCode> {

    override fun test(otherCode: UserCode): Boolean {
        return otherCode.number == code.number
    }
}
