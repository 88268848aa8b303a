/*
 * Callback through which a credential chosen for deletion is passed.
 */
package com.ralrevio.virtualkeypad

import com.ralrevio.virtualkeypad.models.Credential

interface DeleteCallback {
    fun doDelete(credential: Credential)
}
