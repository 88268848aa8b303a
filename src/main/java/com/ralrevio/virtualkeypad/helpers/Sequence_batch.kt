/*
 * Adds batch(n) to non-null sequences by wrapping them in BatchingSequence.
 */
package com.ralrevio.virtualkeypad.helpers

fun <T: Any> Sequence<T>.batch(n: Int): Sequence<List<T>> = BatchingSequence(this, n)
