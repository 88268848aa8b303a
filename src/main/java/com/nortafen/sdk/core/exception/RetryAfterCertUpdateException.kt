package com.nortafen.sdk.core.exception

/**
 * Thrown by a result handler when the reader refused the stored secret: the command is sent again
 * with the phone's identity certificate.
 */
class RetryAfterCertUpdateException : RuntimeException()
