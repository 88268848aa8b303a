package com.nortafen.sdk.common.compatibility

import java.time.Duration

/**
 * Parameters used to schedule recurring or one-time work.
 *
 * @property intervalType An [IntervalType] indicating whether the work repeats ([IntervalType.PERIODIC])
 * or runs once ([IntervalType.ONE_SHOT]).
 *
 * @property hasInitialDelay A [Boolean] to set whether the work is scheduled with an initial delay.
 *
 * @property duration A [Duration] describing the interval of time between attempts
 * (only applicable to [IntervalType.PERIODIC]).
 *
 * @constructor Creates a [ScheduleParams] instance with the provided scheduling parameters.
 * @throws IllegalArgumentException if a duration shorter than the minimum is provided for [IntervalType.PERIODIC].
 */
data class ScheduleParams(
  val intervalType: IntervalType,
  val hasInitialDelay: Boolean = false,
  val duration: Duration = MIN_PERIODIC_DURATION
) {
  init {
    // Only PERIODIC work is checked, so ONE_SHOT accepts any duration, even zero or negative. A
    // periodic duration of exactly 15 minutes passes.
    if (intervalType == IntervalType.PERIODIC && duration < MIN_PERIODIC_DURATION) {
      throw IllegalArgumentException("Valid duration is required for periodic work")
    }
  }

  /**
   * Determines whether the scheduled work repeats or runs only once.
   */
  enum class IntervalType {
    /**
     * The work repeats at the provided interval.
     */
    PERIODIC,

    /**
     * The work runs only once.
     */
    ONE_SHOT
  }

  /**
   * 900000 ms = 15 × 60 × 1000. It is both the default duration and the smallest periodic interval
   * init accepts.
   */
  companion object {

    // 15 minutes
    internal val MIN_PERIODIC_DURATION = Duration.ofMillis(900000L)
  }
}
