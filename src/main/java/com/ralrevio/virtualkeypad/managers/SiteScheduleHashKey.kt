/*
 * Supplies a function object that keys each site schedule by its hashCode.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.models.siteModels.SiteSchedule

internal object SiteScheduleHashKey : (SiteSchedule)->Int by({ it.hashCode() })
