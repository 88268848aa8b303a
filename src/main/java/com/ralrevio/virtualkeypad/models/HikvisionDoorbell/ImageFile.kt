/*
 * Holds full and small image references, read from the same-named JSON keys either by the
 * JSONObject constructor or by calling extract directly.
 */
package com.ralrevio.virtualkeypad.models.HikvisionDoorbell

import com.ralrevio.virtualkeypad.models.Model

import org.json.JSONObject

class ImageFile : Model {
    var full: String?=""
    var small: String?=""
    constructor() : super()

    constructor(o: JSONObject) : this() {
        extract(o)
    }

    override fun extract(o: JSONObject) {
        this.full = parseString(o, "full")
        this.small = parseString(o, "small")
    }
}
