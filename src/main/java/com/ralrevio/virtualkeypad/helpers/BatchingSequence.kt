/*
 * Lazily splits a sequence into lists. Each batch takes up to batchSize items from one shared
 * source iterator, so batches follow each other in order and only the last one can be shorter.
 */
package com.ralrevio.virtualkeypad.helpers

import kotlin.collections.AbstractIterator

/**
 * Splits [source] into consecutive lists of at most [batchSize] elements.
 */
internal class BatchingSequence<T>(
    val source: Sequence<T>,
    val batchSize: Int
) : Sequence<List<T>> {
    override operator fun iterator(): Iterator<List<T>> = object : AbstractIterator<List<T>>() {
        // A batchSize of zero or less gives no batches at all.
        val iterate = if (batchSize > 0) source.iterator() else emptyList<T>().iterator()

        override fun computeNext() {
            if (iterate.hasNext()) {
                // take consumes exactly batchSize items from the shared iterator, so the next call
                // starts where this one stopped. For example, with 5 items and a size of 2 the
                // batches are [a,b], [c,d] and [e].
                setNext(iterate.asSequence().take(batchSize).toList())
            } else {
                done()
            }
        }
    }
}
