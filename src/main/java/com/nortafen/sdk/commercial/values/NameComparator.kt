/*
 * Orders Named items by name with case-sensitive String comparison, and a null name throws.
 */
package com.nortafen.sdk.commercial.values

import java.util.Comparator

internal class NameComparator<M : Named> : Comparator<M> {
    override fun compare(left: M, right: M): Int {
        return left.name!!.compareTo(right.name!!)
    }
}
