/*
 * Orders Person items by first name with compareValues, which places null before non-null.
 */
package com.ralrevio.virtualkeypad.sections

import com.ralrevio.virtualkeypad.models.Person

class PersonFirstNameComparator<T> : Comparator<T> {
  override fun compare(
    o: T,
    o1: T
  ): Int {
    // Any item that is not a Person throws ClassCastException here.
    return compareValues((o as Person).firstName, (o1 as Person).firstName)
  }
}
