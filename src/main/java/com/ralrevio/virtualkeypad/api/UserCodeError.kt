package com.ralrevio.virtualkeypad.api

class UserCodeError: RejectionError {

    constructor(messageId: Int, r: APIResponse) : super(messageId, r)

    constructor(r: APIResponse) : super(r)

    constructor(messageId: Int) : super(messageId, null)
    
    /**
     * Uses a fixed label so user-code authentication failures are reported apart from other
     * rejections.
     */
    override fun report() {
        report("User Code Authentication Error")
    }
}
