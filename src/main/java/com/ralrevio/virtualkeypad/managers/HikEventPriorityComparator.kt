/*
 * Orders HikEvent items by message type priority, smaller values first.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.models.HikvisionDoorbell.HikEvent

class HikEventPriorityComparator<T> : Comparator<T> {
    /**
     * Elements that are not HikEvent fail the cast.
     */
    override fun compare(first: T, second: T): Int = compareValues((first as HikEvent).messageType.priority, (second as HikEvent).messageType.priority)
}
