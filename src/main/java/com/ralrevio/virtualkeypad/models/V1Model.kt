package com.ralrevio.virtualkeypad.models

// Booleans are encoded as "Y"/"N" strings
abstract class V1Model : Model() {
    /**
     * Real booleans pass through; any other value, including null, is false unless exactly "Y".
     */
    override fun parseBool(o: Any?) = if (o is Boolean)
        o
    else
        o == "Y"

    override fun formatBool(b: Boolean?) = if (b == true)
        "Y"
    else
        "N"
}
