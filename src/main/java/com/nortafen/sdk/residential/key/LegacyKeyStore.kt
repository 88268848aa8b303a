/*
 * Saves a key that arrives as JSON by passing it straight to the lock and permission store, with
 * the flag set to false.
 */
package com.nortafen.sdk.residential.key

import com.nortafen.sdk.residential.persistence.impl.LockAndPermissionStore

import javax.inject.Inject

import org.json.JSONObject

class LegacyKeyStore @Inject constructor(private val lockAndPermissionStore: LockAndPermissionStore) {
    fun addKey(jsonObject: JSONObject) {
        lockAndPermissionStore.saveJson(jsonObject, false)
    }
}
