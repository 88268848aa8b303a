/*
 * Abstract base for the JSON-backed models. Subclasses override extract and jsonify, which do
 * nothing here, and use the protected helpers to read loosely typed values.
 */
package com.ralrevio.virtualkeypad.models

import java.io.Serializable
import org.json.JSONException
import org.json.JSONObject

abstract class Model : Serializable {
    open fun validate() {
    }

    open fun match(term: String): Boolean {
        return true
    }

    @Throws(JSONException::class)
    open fun extract(`object`: JSONObject) {
    }

    @Throws(JSONException::class)
    open fun jsonify(): JSONObject {
        return JSONObject()
    }

    /**
     * Returns null on any failure, whether the key is missing or its value can't be read as a
     * number.
     */
    protected fun parseInt(parent: JSONObject, key: String): Int? {
        var result: Int?
        try {
            result = parent.getInt(key)
        } catch (e: Throwable) {
            result = null
        }
        return result
    }

    protected fun parseInt(parent: Any): Int? {
        var result: Int?
        try {
            result = parent as Int
        } catch (e: ClassCastException) {
            result = null
        }
        return result
    }

    @Throws(JSONException::class)
    protected fun parseString(parent: JSONObject, key: String): String? {
        // isNull is true both for an absent key and for JSON null, so either case gives null.
        return if (parent.isNull(key)) {
            null
        } else parent.getString(key)
    }

    protected fun parseLong(parent: JSONObject, key: String): Long {
        var result: Long
        try {
            result = parent.getLong(key)
        } catch (e: Throwable) {
            // Unlike parseInt, a failure gives 0 here, so a missing value can't be told from a
            // real 0.
            result = 0
        }
        return result
    }

    protected open fun parseBool(parent: JSONObject, key: String): Boolean {
        return parseBool(parent.opt(key))
    }

    protected open fun parseBool(value: Any?): Boolean {
        if (value is Boolean) {
            return value
        }
        // Only a Boolean or the exact string "1" counts as true. The number 1, the string "true"
        // and null all give false.
        return "1" == value
    }

    protected open fun formatBool(value: Boolean?): Any {
        return value == true
    }
}
