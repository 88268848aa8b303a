/*
 * Holds LoginManagerKt, an empty object with no members or behavior.
 */
package com.ralrevio.virtualkeypad.managers

object LoginManagerKt {
}
