/*
 * Looks up a photo URL for an id and image size; a null first element throws NullPointerException.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.LogosAPI
import com.ralrevio.virtualkeypad.api.PersonPhotosAPI

internal suspend fun photoUrlRequest(pair: Pair<String?, LogosAPI.ImageSize>) = PersonPhotosAPI.getPhotoURL(pair.first!!, pair.second.value)
