/*
 * Wraps Android SharedPreferences: each call opens the named bundle in MODE_PRIVATE from context
 * and reads or writes a single key, with edits committed through apply. context must be assigned
 * before use; every method uses !! and throws when it is null, except the three-argument
 * getString, which returns "" instead. Missing keys read as -1, null or false depending on the
 * type.
 */
package com.ralrevio.virtualkeypad.managers

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONException

object DataManager {

    /**
     * Must be set before any other call here.
     */
    var context: Context? = null

    fun contains(bundle: String, key: String): Boolean {
        val sharedPreferences: SharedPreferences = context!!.getSharedPreferences(
            bundle,
            Context.MODE_PRIVATE
        )
        return sharedPreferences.contains(key)
    }

    fun clear(bundle: String) {
        val sharedPreferences: SharedPreferences = context!!.getSharedPreferences(
            bundle,
            Context.MODE_PRIVATE
        )
        val editor = sharedPreferences.edit()
        // Removes every key in the bundle, not just one.
        editor.clear().apply()
    }

    fun getInt(bundle: String, key: String): Int {
        val sharedPreferences: SharedPreferences = context!!.getSharedPreferences(
            bundle,
            Context.MODE_PRIVATE
        )
        // A stored -1 and a missing key both return -1, which callers treat as unset.
        return sharedPreferences.getInt(key, -1)
    }

    fun putInt(bundle: String, key: String, value: Int) {
        val sharedPreferences: SharedPreferences = context!!.getSharedPreferences(
            bundle,
            Context.MODE_PRIVATE
        )
        val editor = sharedPreferences.edit()
        editor.putInt(key, value).apply()
    }

    fun getString(
        bundle: String,
        key: String
    ): String? {
        val sharedPreferences: SharedPreferences = context!!.getSharedPreferences(
            bundle,
            Context.MODE_PRIVATE
        )
        return sharedPreferences.getString(key, null)
    }

    fun getString(bundle: String, key: String, defaultValue: String): String {
        val sharedPreferences = context?.getSharedPreferences(bundle, Context.MODE_PRIVATE)
        // Returns defaultValue for a missing key, and "" when context is null.
        return sharedPreferences?.getString(key, defaultValue) ?: ""
    }

    fun putString(bundle: String, key: String, value: String?) {
        val sharedPreferences: SharedPreferences = context!!.getSharedPreferences(
            bundle,
            Context.MODE_PRIVATE
        )
        val editor = sharedPreferences.edit()
        // Passing null removes the key.
        editor.putString(key, value).apply()
    }

    fun getBool(bundle: String, key: String): Boolean {
        val sharedPreferences: SharedPreferences = context!!.getSharedPreferences(
            bundle,
            Context.MODE_PRIVATE
        )
        return sharedPreferences.getBoolean(key, false)
    }

    fun putBool(bundle: String, key: String, value: Boolean) {
        val sharedPreferences: SharedPreferences = context!!.getSharedPreferences(
            bundle,
            Context.MODE_PRIVATE
        )
        val editor = sharedPreferences.edit()
        editor.putBoolean(key, value).apply()
    }

    fun hasKey(bundle: String, key: String): Boolean {
        val sharedPreferences: SharedPreferences = context!!.getSharedPreferences(
            bundle,
            Context.MODE_PRIVATE
        )
        // Behaves the same as contains.
        return sharedPreferences.contains(key)
    }

    fun putJsonArray(bundle: String, key: String, value: JSONArray) {
        // Stored as plain text, so getString on the same key returns the raw JSON.
        val json = value.toString()
        putString(bundle, key, json)
    }

    @Throws(JSONException::class)
    fun getJsonArray(bundle: String, key: String): JSONArray? {
        val sharedPreferences = context!!.getSharedPreferences(bundle, Context.MODE_PRIVATE)
        val json = sharedPreferences.getString(key, null)
        // Malformed stored text makes the JSONArray constructor throw JSONException.
        return if (json != null) JSONArray(json) else null
    }

    fun getAllKeys(bundle: String): Collection<Any> {
        val sharedPreferences: SharedPreferences = context!!.getSharedPreferences(
            bundle,
            Context.MODE_PRIVATE
        )
        return sharedPreferences.all.keys
    }
}
