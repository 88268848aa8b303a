/*
 * Turns a TextView into a menu button that collects named actions and, when tapped, either runs
 * the cancel listener or shows a selection dialog of the action names and runs the chosen one.
 * Calls to setCancel switch the button's label between the menu icon and the cancel icon, and
 * reset restores the menu icon.
 */
package com.ralrevio.virtualkeypad.controllers

import android.widget.TextView
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class TextButtonOptionButtonController(button: TextView) : OptionButtonController<TextView>(button) {
    private class Pair {
        lateinit var name: String
        lateinit var listener: () -> Unit
    }

    /**
     * Kept in insertion order, so the dialog's returned index points straight back into this list.
     */
    private val options = mutableListOf<Pair>()

    init {
        menu.setText(R.string.dmpicon_circlemenu)

        menu.setOnClickListener {
            // click is a suspend function, so the tap handler starts it in a main-scope coroutine
            // instead of calling it directly.
            MainScope().launch {
                click()
            }
        }
    }

    /**
     * Returns this so that several add calls can be chained.
     */
    override fun add(name: String, listener: () -> Unit) : OptionButtonController<*> {
        val pair = Pair()
        pair.name = name
        pair.listener = listener

        options.add(pair)

        return this
    }

    override fun clear() {
        options.clear()
    }

    suspend fun click() {
        // In cancel mode the menu is bypassed entirely; the !! throws if cancel was set without a
        // cancel listener.
        if (cancel) {
            cancelListener!!.invoke()
            return
        }

        val names = options.map { it.name }.toTypedArray()
        val index = DialogHelper.selectDialog(menu.context, null, names)

        // A null index means the dialog closed without a choice, so no listener runs.
        if (index == null) {
            return
        }

        options[index].listener()
    }

    override fun reset() {
        menu.setText(R.string.dmpicon_circlemenu)
    }

    /**
     * Passing true shows the cancel icon; passing false goes through reset to bring back the menu
     * icon.
     */
    override fun setCancel(cancel: Boolean) {
        super.setCancel(cancel)

        if (cancel) {
            menu.setText(context.getString(R.string.dmpicon_cancel))
        } else {
            reset()
        }
    }

    override fun close() {
        //nothing
    }

    override fun isActive(): Boolean {
        return false
    }
}
