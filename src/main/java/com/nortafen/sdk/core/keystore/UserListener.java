/*
 * Listener interface with no members; the Bluetooth module gives each KeyStoreSession an anonymous
 * instance of it.
 */
package com.nortafen.sdk.core.keystore;

public interface UserListener { }
