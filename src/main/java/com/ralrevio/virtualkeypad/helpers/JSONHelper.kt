/*
 * Deep-copies JSON trees and overwrites the values at a key path with "REDACTED" in place. Each
 * pair of overloads recurses through both objects and arrays. On JSONException they log and stop,
 * so copy returns whatever it copied so far and redact returns false.
 */
package com.ralrevio.virtualkeypad.helpers

import com.ralrevio.virtualkeypad.logging.Logger

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object JSONHelper
{
	fun copy(source: JSONObject): JSONObject
	{
		val destination = JSONObject()
		
		val iter = source.keys()
		try
		{
			while (iter.hasNext())
			{
				val key = iter.next()
				// Nested objects and arrays are copied recursively; strings, numbers and other
				// values are put as they are.
				when(val value = source.get(key))
				{
					is JSONObject -> destination.put(key, copy(value))
					is JSONArray -> destination.put(key, copy(value))
					else -> destination.put(key, value)
				}
			}
		}
		catch (e: JSONException)
		{
			Logger.log(Logger.Level.ASSERT, "JSONHelper", "Error in object copy", e)
		}
		return destination
	}
	
	fun copy(source: JSONArray): JSONArray
	{
		val destination = JSONArray()
		try
		{
			for (i in 0..(source.length() - 1))
			{
				when(val value = source.get(i))
				{
					is JSONObject -> destination.put(i, copy(value))
					is JSONArray -> destination.put(i, copy(value))
					else -> destination.put(i, value)
				}
			}
		}
		catch (e: JSONException)
		{
			Logger.log(Logger.Level.ASSERT, "JSONHelper", "Error in array copy", e)
		}
		return destination
	}

	// item is a key path that is walked one segment per level. When an array is met, the remaining
	// path is applied to each element in it. Example: the path ["user","password"] turns
	// {"user":[{"password":"x"}]} into {"user":[{"password":"REDACTED"}]}. A missing key, or a
	// non-container value partway down, changes nothing and returns true.
	fun redact(`object`: JSONObject, item: Array<String>): Boolean
	{
		try
		{
			val key = item[0]

			if (!`object`.has(key)) return true

			if(item.size==1)
			{
				`object`.put(key,"REDACTED")
				return true
			}

			val nextPath = item.copyOfRange(1, item.size)
			when(val value = `object`.get(key))
			{
				is JSONObject -> redact(value, nextPath)
				is JSONArray -> redact(value, nextPath)
			}
		}
		catch (e: JSONException)
		{
			Logger.log(Logger.Level.ASSERT, "JSONHelper", "Error in object redact", e)
			return false
		}
		return true
	}

	fun redact(array: JSONArray, item: Array<String>): Boolean
	{
		try
		{
			val data = ArrayList<Any>()
			for (i in 0..array.length()-1)
			{
				data.add(array.get(i))
			}

			for (value in data)
			{
				when(value)
				{
					is JSONObject -> redact(value, item)
					is JSONArray -> redact(value, item)
				}
			}
		}
		catch (e: JSONException)
		{
			Logger.log(Logger.Level.ASSERT, "JSONHelper", "Error in array redact", e)
			return false
		}
		return true
	}
}
