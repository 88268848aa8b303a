/*
 * Lets a type report whether it matches a given search string.
 */
package com.ralrevio.virtualkeypad.helpers

interface Searchable {
  fun matchesSearch(needle: String): Boolean
}
