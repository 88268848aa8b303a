/*
 * Runs a web sign-in flow for a video service inside a WebView. It wipes cache, history, form data
 * and cookies, then loads an authorize page whose redirect carries the user's auth token. It
 * closes a few seconds after landing on either callback page.
 */
package com.ralrevio.virtualkeypad

import android.os.Handler
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import com.ralrevio.virtualkeypad.managers.LoginManager

class ThirdPartyVideoAuthActivity: ExtendedActivity() {
    override var lockScreen: Boolean = false

    override var contentViewId: Int = R.layout.activity_web_view

    override fun init() {
        val viewWeb = findViewById<WebView>(R.id.web_view)
        viewWeb.settings.javaScriptEnabled = true
        viewWeb.clearCache(true)
        viewWeb.clearHistory()
        viewWeb.clearFormData()
        // Clearing cookies forces a fresh sign-in instead of reusing an earlier session.
        CookieManager.getInstance().removeAllCookies(null)
        viewWeb.loadUrl(ringUrl())
        viewWeb.webViewClient = object :WebViewClient(){
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Both the success page and the error page end the flow, and the 3000 ms delay
                // keeps the result page visible before finish.
                if(url != null && validateRingAuth(url)){
                    Handler().postDelayed({
                        finish()
                    }, 3000)
                }
            }
        }
    }

    fun ringUrl(): String{
        return if(LoginManager.loggedIn){
            return "https://ring.com/oauth/authorize?response_type=code&client_id=YOUR_CLIENT_ID&redirect_uri=${ringRedirectUrl()}"
        }else{
            // When no one is logged in, the activity closes and returns an empty URL.
            finish()
            ""
        }
    }

    fun validateRingAuth(url: String): Boolean {
        return url.equals("https://vsapi.vendor.example/static/callback/success.html") || url.equals("https://vsapi.vendor.example/static/callback/error.html")
    }

    fun ringRedirectUrl(): String{
        // The redirect host depends on whether the build's endpoint equals one fixed value, and a
        // null auth token throws here.
        return "${if (BuildConfig.VSAPI_ENDPOINT == "https://vsapi.vendor.example") "https://hal.vendor.example/api/ring?auth_token=" else "https://halv2.vendor.example/api/ring?auth_token="}${LoginManager.authToken!!}"
    }
}
