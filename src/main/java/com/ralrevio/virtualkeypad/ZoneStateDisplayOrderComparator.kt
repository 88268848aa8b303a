/*
 * Orders values ascending by ZONE_STATE displayOrder; any other element type fails the cast with
 * ClassCastException.
 */
package com.ralrevio.virtualkeypad

import com.ralrevio.virtualkeypad.models.UserProgrammableAction

class ZoneStateDisplayOrderComparator<T> : Comparator<T> {

    override fun compare(o1: T, o2: T): Int {

        return (o1 as UserProgrammableAction.ZONE_STATE).displayOrder.compareTo( (o2 as UserProgrammableAction.ZONE_STATE).displayOrder)
    }

}
