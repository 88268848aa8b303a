/*
 * Orders UserCode items by name with compareValues, which places null before non-null.
 */
package com.ralrevio.virtualkeypad.sections

import com.ralrevio.virtualkeypad.models.UserCode

class UserCodeNameComparator<T> : Comparator<T> {
  override fun compare(
    o: T,
    o1: T
  ): Int {
    // Any item that is not a UserCode throws ClassCastException here.
    return compareValues((o as UserCode).name, (o1 as UserCode).name)
  }
}
