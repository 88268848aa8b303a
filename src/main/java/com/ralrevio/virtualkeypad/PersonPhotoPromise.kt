package com.ralrevio.virtualkeypad

/**
 * Suspend block that completes immediately without doing any work
 */
internal class PersonPhotoPromise : suspend () -> Unit {
    override suspend fun invoke() {

    }
}
