/*
 * Predicate that matches a HikDoorbell only when its id equals the deviceId given at construction.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.models.HikvisionDoorbell.HikDoorbell

internal class HikvisionDoorbellManagerDeleteDeviceMatcher(private val deviceId: Int) : Function1<HikDoorbell, Boolean> {
    override fun invoke(doorbell: HikDoorbell) = doorbell.id == deviceId
}
