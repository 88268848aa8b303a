/*
 * An appliance is a leveled device with no extra fields or behaviour.
 */
package com.ralrevio.virtualkeypad.models

class Appliance : LeveledDevice()
