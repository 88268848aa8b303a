package com.nortafen.sdk.residential.error

/**
 * A key schedule that can't be sent: it names no day of the week.
 */
class InvalidScheduleException : Exception()
