/*
 * A leveled device with no members of its own.
 */
package com.ralrevio.virtualkeypad.models

class Light : LeveledDevice()
