/*
 * Enum of change kinds; jsonify returns the constant's name, e.g. "ADD".
 */
package com.ralrevio.virtualkeypad.models.siteModels

enum class OPERATIONS {
	ADD, UPDATE, DELETE, NONE;

	fun jsonify(): String {
		return this.toString()
	}
}
