/*
 * A RejectionError subclass whose constructors all pass straight to the parent, and whose report
 * labels the failure "Network Error".
 */
package com.ralrevio.virtualkeypad.api

//missing server, bad certifacte, can't connect,
class NetworkError: RejectionError {
    constructor(messageId: Int, r: APIResponse?) : super(messageId, r)
    constructor(r: APIResponse) : super(r)
    constructor(r: APIResponse, e: Exception) : super(r, e)

    override fun report() {
        report("Network Error")
    }
}
