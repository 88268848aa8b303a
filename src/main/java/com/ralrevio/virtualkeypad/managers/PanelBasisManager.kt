/*
 * Fetches a panel's basis string, parsed with APIParser's string parser, and keeps the latest
 * result in a shared field.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.PanelBasisAPI
import com.ralrevio.virtualkeypad.helpers.APIParser

object PanelBasisManager {
    /**
     * Unset until getBasis first succeeds, so reading it earlier throws.
     */
    lateinit var basis: String

    suspend fun getBasis(panelId: Int): String {
        val result = APIParser.parse({
            PanelBasisAPI.getBasis(panelId)
        }, APIParser.stringValueParser)

        basis = result
        return result
    }
}
