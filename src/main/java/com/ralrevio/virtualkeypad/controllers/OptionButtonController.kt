/*
 * Base for option-button menus over any View type: subclasses implement adding, clearing,
 * resetting and closing, while the base holds the cancel flag, an optional cancel callback and
 * visibility toggling.
 */
package com.ralrevio.virtualkeypad.controllers

import android.content.Context
import android.view.View

abstract class OptionButtonController<V: View>(protected var menu: V) {
    protected var cancelListener: (() -> Unit)? = null
    /**
     * Read once from the starting menu, so reassigning menu later leaves this unchanged.
     */
    protected var context: Context = menu.context

    internal var cancel: Boolean = false

    abstract fun add(name: String, listener: () -> Unit): OptionButtonController<*>
    abstract fun clear()
    abstract fun reset()
    abstract fun close()
    abstract fun isActive(): Boolean

    open fun setCancel(cancel: Boolean) {
        this.cancel = cancel
    }

    /**
     * Returns the controller so it can be chained after add.
     */
    fun onCancel(cancelListener: () -> Unit): OptionButtonController<*> {
        this.cancelListener = cancelListener
        return this
    }

    fun hide() {
        menu.visibility = View.INVISIBLE
    }

    fun show() {
        menu.visibility = View.VISIBLE
    }
}
