/*
 * Repeats a suspending call until the adjudicator accepts its result, pausing delay(tries)
 * milliseconds between attempts. Exceptions and rejected results both count as failures. With the
 * default retries of 5, five guarded attempts run, then a sixth whose exception propagates and
 * whose result is returned unchecked.
 */
package com.ralrevio.virtualkeypad.helpers

import kotlinx.coroutines.delay

class Retry<T>(internal val generator: suspend () -> T) {
  /**
   * Never reset, so a second run() on the same instance goes straight to the unguarded call.
   */
  internal var tries = 0
  internal var retries = 5
  internal var delay: (Int) -> Int = { 1500 }
  internal var adjudicator: suspend (T) -> Boolean = { true }

  constructor(g: suspend () -> T, a: suspend (T) -> Boolean): this(g) {
    adjudicator = a
  }

  suspend fun run(): T {
    // Out of attempts: one last call whose failure is not caught
    if (tries++ >= retries) {
      return generator()
    }

    while (true) {
      try {
        val result = generator()
        if (adjudicator(result)) {
          return result
        }
      } catch (e: Throwable) {
      }

      delay(delay(tries).toLong())
      if (tries++ >= retries) {
        return generator()
      }

    }
  }

  fun setRetries(retries: Int): Retry<T> {
    this.retries = retries
    return this
  }

  fun setDelay(delay: (Int) -> Int): Retry<T> {
    this.delay = delay
    return this
  }
}
