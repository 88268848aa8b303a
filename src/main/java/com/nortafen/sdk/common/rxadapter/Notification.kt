package com.nortafen.sdk.common.rxadapter

/**
 * A value that only says something happened, for streams that carry no data.
 */
object Notification
