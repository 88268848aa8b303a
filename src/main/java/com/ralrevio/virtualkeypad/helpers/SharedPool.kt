/*
 * Holds one current value and broadcasts it. Each subscription gets the current value at once and
 * then every later offer. Each subscriber is a conflated channel, so a slow reader sees only the
 * newest value. Closing the pool closes all subscribers with the same cause, and subscriptions
 * opened afterwards come back already closed.
 */
package com.ralrevio.virtualkeypad.helpers

import kotlinx.coroutines.experimental.channels.AbstractChannel
import kotlinx.coroutines.experimental.channels.BroadcastChannel
import kotlinx.coroutines.experimental.channels.Closed
import kotlinx.coroutines.experimental.channels.ConflatedChannel
import kotlinx.coroutines.experimental.channels.OFFER_SUCCESS
import kotlinx.coroutines.experimental.channels.SubscriptionReceiveChannel

class SharedPool<T>(initial: T) :
    AbstractChannel<T>(),
    BroadcastChannel<T> {

    /**
     * The pool keeps no buffer of its own; values live in value and in each subscriber's channel.
     */
    override val isBufferAlwaysEmpty: Boolean get() = true
    override val isBufferAlwaysFull: Boolean get() = false
    override val isBufferFull: Boolean get() = false
    override val isBufferEmpty: Boolean get() = true

    private var value: T = initial
    private var closed = false
    private var closeCause: Throwable? = null
    private val subscribers = arrayListOf<Subscriber<T>>()

    override fun open(): SubscriptionReceiveChannel<T> {
        return this.openSubscription()
    }

    override fun openSubscription(): SubscriptionReceiveChannel<T> {
        val subscriber = Subscriber(this)
        if (this.closed) {
            subscriber.close(this.closeCause)
        } else {
            this.subscribers.add(subscriber)
            // A subscriber opened after offers of 1 and then 2 first receives 2.
            subscriber.offerInternal(value)
        }
        return subscriber
    }

    private fun closeSubscriber(sub: Subscriber<T>) {
        subscribers.remove(sub)
    }

    override fun close(cause: Throwable?): Boolean {
        // A second close returns false here, so the first cause is kept.
        if (!super.close(cause)) return false
        this.closed = true
        this.closeCause = cause
        // Iterates over a snapshot, so changes to subscribers during closing cannot disturb the
        // loop.
        for (subscriber in subscribers.toList()) {
            subscriber.close(cause)
        }
        subscribers.clear()
        return true
    }

    override fun offerInternal(element: T): Any {
        // After close, offers leave value unchanged and report Closed with the stored cause.
        if (this.closed) return Closed(this.closeCause)
        this.value = element
        for (subscriber in subscribers) {
            subscriber.offerInternal(this.value)
        }
        return OFFER_SUCCESS
    }

    private class Subscriber<E>(private val parent: SharedPool<E>) :
        ConflatedChannel<E>(), SubscriptionReceiveChannel<E> {
        override fun offerInternal(element: E): Any {
            return super.offerInternal(element)
        }

        override fun close() {
            // Only the call that actually closes this channel detaches it from the parent.
            if (super.close(null)) {
                parent.closeSubscriber(this)
            }
        }
    }
}
