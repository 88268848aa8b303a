/*
 * Collects labelled actions, shows their labels through DialogHelper.selectDialog and runs the
 * action at the returned index.
 */
package com.ralrevio.virtualkeypad.dialogs

import android.content.Context
import com.ralrevio.virtualkeypad.helpers.DialogHelper

class ActionDialog(internal var context: Context) {
	internal var options: MutableList<Option> = mutableListOf()

	fun addOption(string: String, action: () -> Unit) {
		options.add(Option(string, action))
	}

	fun addOption(string: Int, action: () -> Unit) {
		options.add(Option(context.getString(string), action))
	}

	suspend fun show(title: Any?) {
		// The labels keep the options' insertion order, so the chosen index maps straight back to
		// options, and a null result runs nothing.
		val strings = Array(options.size) { options[it].string }
		DialogHelper.selectDialog(context, title, strings)?.let {
			options[it].action.invoke()
		}
	}

	inner class Option(var string:String, var action:() -> Unit)
}
