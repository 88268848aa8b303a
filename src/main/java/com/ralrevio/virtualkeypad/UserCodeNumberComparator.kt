/*
 * Orders user codes by ascending number using Kotlin's compareValues.
 */
package com.ralrevio.virtualkeypad

import com.ralrevio.virtualkeypad.models.UserCode

public class UserCodeNumberComparator : Comparator<UserCode> {
    public override fun compare(a: UserCode, b: UserCode): Int {
        return compareValues(a.number, b.number)
    }
}
