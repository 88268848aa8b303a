/*
 * Typed readers for WorkManager Data that throw IllegalArgumentException when a key is absent or
 * holds another type, instead of returning a default.
 */
package com.nortafen.sdk.common.ext

import androidx.work.Data

internal inline fun <reified T> Data.requireValue(key: String): T {
    require(hasKeyWithValueOfType(key, T::class.java)) {
        "Value with type ${T::class.java.name} was not found for $key"
    }
    // The unchecked cast is guarded by the reified type check above.
    return keyValueMap[key] as T
}


internal fun Data.requireDouble(key: String): Double {
    return requireValue<Double>(key)
}


internal fun Data.requireInt(key: String): Int {
    return requireValue<Int>(key)
}


internal fun Data.requireLong(key: String): Long {
    return requireValue<Long>(key)
}


internal fun Data.requireString(key: String): String {
    // getString gives null for a missing key, which requireNotNull turns into an exception.
    return requireNotNull(getString(key)) { "Key: $key is required" }
}
