/*
 * Parse failure holding a message id, a cause that is either a plain Exception or an APIError, and
 * an optional response.
 */
package com.ralrevio.virtualkeypad.api

class ParseError : APIError {

    constructor(message: Int, exception: Exception, response: APIResponse? = null) : super(message, exception, response)

    constructor(message: Int, exception: APIError, response: APIResponse? = null) : super(message, exception, response)
}
