/*
 * Outcomes of a text dialog: entered text, cancel, or clear.
 */
package com.ralrevio.virtualkeypad.helpers

sealed interface TextDialogResult
{
	class Okay(val string: CharSequence): CharSequence by string, TextDialogResult
	{
	}

	class Cancel: TextDialogResult
	{
	}

	class Clear: TextDialogResult
	{
	}
}
