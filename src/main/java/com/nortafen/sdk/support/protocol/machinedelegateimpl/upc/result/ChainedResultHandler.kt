/*
 * Base for result handlers linked as a chain, each holding the next one.
 */
package com.nortafen.sdk.support.protocol.machinedelegateimpl.upc.result

internal abstract class ChainedResultHandler : ResultHandler {
    /**
     * Must be set before getSuccessor is called, or the access throws.
     */
    private lateinit var successor: ResultHandler

    fun getSuccessor(): ResultHandler {
        return successor
    }

    override fun setSuccessor(successor: ResultHandler) {
        this.successor = successor
    }
}
