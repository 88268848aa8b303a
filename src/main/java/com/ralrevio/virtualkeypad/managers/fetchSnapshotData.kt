/*
 * Suspends until the snapshot request for an id completes, then returns its data.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.SharedVideoAPI

suspend internal fun fetchSnapshotData(id: Int) = SharedVideoAPI.getSnapshot(id).await().data
