/*
 * Reads a credential authority from JSON at construction: the id, a security code that may be
 * null, and one SitePanelAuthority per panels entry.
 */
package com.ralrevio.virtualkeypad.models.siteModels

import com.ralrevio.virtualkeypad.models.Model

import org.json.JSONObject

class SiteCredentialAuthority(o: JSONObject): Model() {
    var id = 0
    var panels = mutableListOf<SitePanelAuthority>()
    var code:String? = null

    init {
        this.extract(o)
    }

    override fun extract(o: JSONObject) {
        super.extract(o)
        this.id = o.getInt("id")
        // Checks for JSON null first so the code stays null rather than becoming a string.
        this.code = if (o.get("security_code") == JSONObject.NULL) null else o.getString("security_code")
        val children = o.getJSONArray("panels")

        for (i in 0 until children.length()) {
            panels.add(SitePanelAuthority(children.getJSONObject(i)))
        }
    }
}
