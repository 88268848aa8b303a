package com.nortafen.sdk.ble.core.util

import com.nortafen.sdk.ble.scan.FilterBuilder

/**
 * Two filter lists are equivalent when they build the same scan filters in the same order; a
 * missing list (no scan yet) is never equivalent.
 */
fun List<FilterBuilder>.isEquivalent(other: List<FilterBuilder>?): Boolean =
    other != null && map { it.build() } == other.map { it.build() }
