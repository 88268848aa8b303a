/*
 * Turns a UUID into its 16 bytes by delegating to UuidUtil.
 */
package com.nortafen.sdk.support.util

import java.util.UUID

object UuidEncoder {
    @JvmStatic
    fun encode(uuid: UUID): ByteArray = UuidUtil.toBytes(uuid)
}
