/*
 * Builds user-facing strings by loading a string resource and filling its ${...} placeholders
 * through StrSubstitutor from a map of values; each method does this on its own, with no shared
 * state.
 */
package com.ralrevio.virtualkeypad.helpers

import android.content.Context
import com.ralrevio.virtualkeypad.R
import org.apache.commons.lang3.text.StrSubstitutor
import java.text.NumberFormat
import java.util.HashMap

object StringHelper
{
	fun number(num: Int): String
	{
		// Uses the default locale's grouping, so 1234 becomes "1,234" in a US locale.
		return NumberFormat.getInstance().format(num.toLong())
	}

	fun confirmDelete(c: Context, name: String): String
	{
		val template = c.getString(R.string.confirm_delete)
		val values = HashMap<String, String>()
		values.put("name", name)

		val sub = StrSubstitutor(values)
		return sub.replace(template)
	}

	fun numberedList(c: Context, number: Int, name: String): String
	{
		val template = c.getString(R.string.list_item)
		val values = HashMap<String, String>()
		values.put("number", StringHelper.number(number))
		values.put("name", name)

		val sub = StrSubstitutor(values)
		return sub.replace(template)
	}

	fun appReplace(c: Context, stringId: Int): String
	{
		val template = c.getString(stringId)
		val name = c.getString(R.string.app_name)
		val values = HashMap<String, String>()
		values.put("app_name", name)

		val sub = StrSubstitutor(values)
		return sub.replace(template)
	}

	fun minOffset(c: Context, num: Int): String
	{
		// A negative num picks the before template and a positive one the after template; the sign
		// is dropped below, so -5 and 5 both fill ${num} with "5".
		val template = when
		{
			num < 0 -> c.getString(R.string.min_before)
			num > 0 -> c.getString(R.string.min_after)
			else -> c.getString(R.string.no_offset)
		}
		val values = HashMap<String, String>()
		values.put("num", Math.abs(num).toString())

		val sub = StrSubstitutor(values)
		return sub.replace(template)
	}
}
