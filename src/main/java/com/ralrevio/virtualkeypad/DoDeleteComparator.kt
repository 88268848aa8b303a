/*
 * Orders user codes by doDelete, with false before true; anything that is not a UserCode fails the
 * cast.
 */
package com.ralrevio.virtualkeypad

import com.ralrevio.virtualkeypad.models.UserCode

class DoDeleteComparator <T> : Comparator<T> {

    override fun compare (o1: T, o2: T): Int {
        return compareValues(if ((o1 as UserCode).doDelete) 1 else 0, if ((o2 as UserCode).doDelete) 1 else 0)
    }

}
