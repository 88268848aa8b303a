/*
 * A bare Throwable subclass, so catch (e: Exception) won't catch it.
 */
package com.nortafen.sdk.residential.protocol

class SettingsIdleTimeoutException : Throwable()
