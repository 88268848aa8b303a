/*
 * Holds a key schedule's start and end strings; either may be absent.
 */
package com.nortafen.sdk.residential.key.network

class JsonSchedule(
    val start: String? = null,
    val end: String? = null
)
