/*
 * Fetches authorized data from the images service, either as a response or as raw bytes through
 * getBytes. It also defines the named image sizes and their string values.
 */
package com.ralrevio.virtualkeypad.api

open class LogosAPI : API() {
	companion object {
		private const val baseUrl = "https://images.service.example"
		
		suspend fun get(path: String) =
				API.get("$baseUrl$path", API.authorize(hashMapOf()))
		
		suspend fun get(path: String, params: MutableMap<String, Any>) =
				API.get("$baseUrl$path", API.authorize(params))
		
		suspend fun getBytes(path: String, params: MutableMap<String, Any>) =
				API.getBytes("$baseUrl$path", API.authorize(params))
	}
	
	/**
	 * Each constant carries a string form, for example MobileSmall has mobile_small.
	 */
	enum class ImageSize(val value: String) {
		MobileSmall("mobile_small"),
		MobileLarge("mobile_large"),
		ExtraLarge("extra_large"),
		Large("large"),
		MobileMedium("mobile_medium"),
		Thumb("thumb")
	}
}
