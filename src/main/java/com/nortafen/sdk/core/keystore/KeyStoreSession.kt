/*
 * Declares a session type built from a UUID and a UserListener.
 */
package com.nortafen.sdk.core.keystore

import java.util.UUID

class KeyStoreSession(id: UUID, keyStore: UserListener)
