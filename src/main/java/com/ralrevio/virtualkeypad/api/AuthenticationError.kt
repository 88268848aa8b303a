/*
 * Rejection error for authentication failures that reports itself under the label "Authentication
 * Error".
 */
package com.ralrevio.virtualkeypad.api

class AuthenticationError : RejectionError {
    constructor(messageId: Int, r: APIResponse): super(messageId, r)
    constructor(r: APIResponse): super(r)

    override fun report() {
        super.report("Authentication Error")
    }
}
