package com.nortafen.sdk.common.persistence

import android.database.Cursor

/**
 * Returns the String value of the column with [columnName]
 */
internal fun Cursor.getStringAtColumnNamed(
    columnName: String
) = getString(
    getColumnIndex(columnName)
)

/**
 * Returns the String value of the column with [columnName]
 */
internal fun net.sqlcipher.Cursor.getStringAtColumnNamed(
    columnName: String
) = getString(
    getColumnIndex(columnName)
)
