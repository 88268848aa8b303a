/*
 * Matches user codes whose number equals the captured code's number, the captured code included.
 */
package com.ralrevio.virtualkeypad

import com.ralrevio.virtualkeypad.models.UserCode

class SameNumberFilter (private val code: UserCode) : (UserCode) -> Boolean {

    override fun invoke(otherCode: UserCode): Boolean {
        return otherCode.number == code.number
    }

}
