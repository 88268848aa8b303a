/*
 * Awaits API.getBytes for a path with an empty map, then returns the data.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.API

suspend internal fun fetchThumbnailBytes(path: String) = API.getBytes(path, hashMapOf()).await().data
