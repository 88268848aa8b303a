/*
 * Fans each log call out to every registered subscriber, in the order they subscribed. Subscribers
 * are added with subscribe and never removed, and a subscriber added twice receives each call
 * twice. The perSession flag suppresses repeats of the same tag and message pair for as long as
 * this object lives. The constants are shared tag strings.
 */
package com.ralrevio.virtualkeypad.logging

import android.os.Bundle

object Logger {
    enum class Level {
        ANALYTICS,
        VERBOSE,
        DEBUG,
        INFO,
        WARN,
        ERROR,
        ASSERT
    }

    interface Sub {
        fun log(level: Level, tag: String, message: String?, throwable: Throwable? = null, bundle: Bundle? = null)
    }

    internal var subscribers = mutableListOf<Logger.Sub>()
    fun subscribe(s: Sub) { subscribers.add(s)}
    /**
     * Stores (tag, message) pairs, so a null message is its own key. This set only grows.
     */
    private val sessionSpecificLogs = mutableSetOf<Pair<String, String?>>()

    /**
     * With perSession, the first call for a pair is delivered and later identical pairs are
     * dropped, whatever their level or bundle.
     */
    fun log(l: Level, tag: String, message: String?, bundle: Bundle? = null, perSession: Boolean = false) {
        if(perSession) {
            if(sessionSpecificLogs.contains(Pair(tag, message)))
                return
            sessionSpecificLogs.add(Pair(tag, message))
        }
        subscribers.forEach { it.log(l, tag, message, null, bundle) }
    }
    /**
     * This overload requires a non-null throwable and passes it on to subscribers; otherwise it
     * behaves the same as the one above.
     */
    fun log(l: Level, tag: String, message: String?, throwable: Throwable, bundle: Bundle? = null, perSession: Boolean = false) {
        if(perSession) {
            if(sessionSpecificLogs.contains(Pair(tag, message)))
                return
            sessionSpecificLogs.add(Pair(tag, message))
        }
        subscribers.forEach { it.log(l, tag, message, throwable, bundle) }
    }

    /**
     * Several of these contain spaces, which FirebaseLogger turns into underscores in event names.
     */
    const val TROUBLESHOOTING_KEY = "Troubleshooting"
    const val HISTORY_KEY = "History"
    const val ACTIONS_KEY = "Actions"
    const val ARMING_KEY = "Arming"
    const val USERS_KEY = "Users"
    const val DOORS_KEY = "Doors"
    const val LIGHTS_KEY = "Lights"
    const val THERMOSTATS_KEY = "Thermostats"
    const val ZONE_STATUS_KEY = "Zone Status"
    const val SETTINGS_KEY = "Settings"
    const val CONTACT_SUPPORT_KEY = "Contact Support"
    const val PUSH_NOTIFICATIONS_KEY = "Push Notifications"
    const val REFER_USER_KEY = "ReferUser"
    const val RING_DOORBELL_KEY = "Doorbell_Ring"
    const val SECURECOM_DOORBELL_KEY = "Doorbell_SecureCom"
    const val SCHEDULES_KEY = "Schedules"
    const val FAVORITES_KEY = "Favorites"
    const val ROOMS_KEY = "Rooms"
    const val FALSE_ALARM_KEY = "False Alarm"
    const val ZWAVE_KEY = "Z_WAVE"
    const val TRAFFIC_KEY = "Traffic Count"
    const val GEOFENCE_KEY = "Geofences"
    const val ADMIN_KEY = "Admin"
    const val VIDEO_KEY = "Video"
    const val MISC_KEY = "Misc"
}
