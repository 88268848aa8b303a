/*
 * Supplies a function object that keys each XR schedule by its hashCode.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.models.XRSchedule

internal object XrScheduleHashKey : (XRSchedule)->Int by({ it.hashCode() })
