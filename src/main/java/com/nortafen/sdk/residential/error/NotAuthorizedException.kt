package com.nortafen.sdk.residential.error

import java.io.IOException

/**
 * The device can't sign its requests: it has no session with the servers.
 */
class NotAuthorizedException @JvmOverloads constructor(message: String? = null) : IOException(message)
