/*
 * Builds the version 3 account calls: password login, authentication, two-factor validation and
 * settings, password change, and merging users. Login and authenticate post to the same endpoint.
 * Login sends a user object with ignore_auth set, while authenticate sends an empty body. The
 * login, authenticate, 2FA validation and password calls add the same Accessible-Type header.
 */
package com.ralrevio.virtualkeypad.api

import com.ralrevio.virtualkeypad.models.TfaSession
import kotlinx.coroutines.Deferred
import org.json.JSONObject

class LoginAPI : VKAPI() {
	companion object {
		suspend fun login(email: String, password: String, forcedType: String? = null): Deferred<APIResponse> {
			val json = JSONObject()
			val user = JSONObject()
			user.put("email", email)
			user.put("password", password)
			json.put("user", user)
			json.put("ignore_auth", true)
			// The 2fa_type key is left out entirely when forcedType is null.
			if (forcedType != null)
				json.put("2fa_type", forcedType)

			return VKAPI.post("/v3/authenticate", json, mutableMapOf(Pair("Accessible-Type", "YOUR_ACCESSIBLE_TYPE_ID")))
		}

		suspend fun authenticate(): Deferred<APIResponse> =
			VKAPI.post("/v3/authenticate", JSONObject(), mutableMapOf(Pair("Accessible-Type", "YOUR_ACCESSIBLE_TYPE_ID")))

		suspend fun submitTfa(uuid: String, code: String) =
				VKAPI.post("/v3/2fa_validate", JSONObject().apply {
					this.put("uuid", uuid)
					this.put("code", code)
				}, mutableMapOf(Pair("Accessible-Type", "YOUR_ACCESSIBLE_TYPE_ID")))

		/**
		 * Both passwords go in the parameter map, and the JSON body stays empty. 2fa_type is added
		 * only when an option is given.
		 */
		suspend fun changePassword(oldPassword: String, newPassword: String, tfaOption: TfaSession.TFA_OPTION? = null) =
			VKAPI.put("/v3/password", JSONObject(), mutableMapOf<String, Any>().apply {
				this["new_password"] = newPassword
				this["old_password"] = oldPassword
				if (tfaOption != null)
					this["2fa_type"] = tfaOption
			}, mutableMapOf(Pair("Accessible-Type", "YOUR_ACCESSIBLE_TYPE_ID")))
			
		suspend fun getTfaSettings() = VKAPI.get("/v3/2fa_settings", mutableMapOf())
		
		suspend fun updateTfaSettings(jsonObject: JSONObject) = VKAPI.put("/v3/2fa_settings", jsonObject)
			
		/**
		 * The given token is sent as auth_token in the URL parameters.
		 */
		suspend fun createTfaSettings(jsonObject: JSONObject, token: String) = VKAPI.post("/v3/2fa_settings",
				jsonObject, urlParams = mutableMapOf(Pair("auth_token", token)))
		
		/**
		 * Posts a map rather than a JSONObject, so it goes through a different VKAPI.post
		 * overload.
		 */
		suspend fun combine(theirToken: String) =
				VKAPI.post("/v3/users/merge", mutableMapOf(Pair("target_auth_token", theirToken)))
	}
}
