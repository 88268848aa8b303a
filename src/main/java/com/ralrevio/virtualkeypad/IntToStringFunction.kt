/*
 * Formats an Int as its decimal string; for example 42 gives "42".
 */
package com.ralrevio.virtualkeypad

internal object IntToStringFunction : (Int) -> String
{
	override fun invoke(value: Int): String
	{
		return value.toString()
	}
}
