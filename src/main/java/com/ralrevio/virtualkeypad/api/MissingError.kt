/*
 * A RejectionError that reports itself with the label Missing Error.
 */
package com.ralrevio.virtualkeypad.api

open class MissingError : RejectionError {
	constructor(messageId: Int, r: APIResponse?) : super(messageId, r)
	constructor(r: APIResponse) : super(r)

	override fun report() {
		report("Missing Error")
	}
}
