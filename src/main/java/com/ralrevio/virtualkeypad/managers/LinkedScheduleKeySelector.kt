/*
 * Keys each linked time schedule by its hashCode, so equal items share a key.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.models.siteModels.LinkedTimeSchedule

internal object LinkedScheduleKeySelector : (LinkedTimeSchedule) -> Int {
    override fun invoke(item: LinkedTimeSchedule): Int = item.hashCode()
}
