/*
 * Marks a busy panel; it keeps the parent's analytics logging and changes only the report label.
 */
package com.ralrevio.virtualkeypad.api

class PanelBusyError: PanelConnectError {

    constructor(messageId: Int, r: APIResponse): super(messageId, r)

    constructor(r: APIResponse): super(r)

    override fun report() {
        report("Panel BusyError")
    }
}
