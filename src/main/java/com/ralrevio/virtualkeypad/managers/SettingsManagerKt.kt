/*
 * Lets callers use Temperature without qualifying it by SettingsManager.
 */
package com.ralrevio.virtualkeypad.managers

typealias Temperature = SettingsManager.Temperature
