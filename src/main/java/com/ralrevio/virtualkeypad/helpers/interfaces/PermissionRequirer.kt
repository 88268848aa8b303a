/*
 * Declares three overloads for running code that needs the given permissions; one takes a deny
 * handler, one a suspend preempt map.
 */
package com.ralrevio.virtualkeypad.helpers.interfaces

interface PermissionRequirer {
    fun require(permissions: Array<String>, block: () -> Unit)
    fun require(permissions: Array<String>, grantHandler: () -> Unit, denyHandler: () -> Unit)
    suspend fun require(preemptMap: Map<String, suspend () -> Boolean>, permissions: Array<String>, block: () -> Unit)
}
