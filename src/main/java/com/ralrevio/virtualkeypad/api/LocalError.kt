/*
 * An APIError created only from a message id.
 */
package com.ralrevio.virtualkeypad.api

class LocalError(messageId: Int) : APIError(messageId)
