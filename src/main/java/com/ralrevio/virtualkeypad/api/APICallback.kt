/*
 * Base OkHttp callback that times and logs one request: the constructor records method, URL and
 * redacted query parameters, stamps the start time and logs the start, then each outcome handler
 * stamps the end time before logging the finished record.
 */
package com.ralrevio.virtualkeypad.api

import com.ralrevio.virtualkeypad.helpers.PrivacyHelper

import java.io.IOException
import java.util.Date

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

abstract class APICallback(request: Request) : Callback {
    val response: APIResponse = APIResponse()

    init {
        val urlRaw = request.url()
        this.response.method = request.method()
        this.response.url = urlRaw.scheme() + "://" + urlRaw.host() + urlRaw.encodedPath()

        val params = HashMap<String, String>(urlRaw.querySize())
        urlRaw.queryParameterNames().forEach { params[it] = urlRaw.queryParameter(it)!! }

        this.response.params = PrivacyHelper.redact(params).toString()
        this.response.startTime = Date()
        this.response.logStart()
    }

    override fun onFailure(call: Call, e: IOException) {
        this.response.endTime = Date()
        this.response.log()
    }

    override fun onResponse(call: Call, r: Response) {
        this.response.endTime = Date()
        this.response.statusCode = r.code()
        this.response.log()
    }
}
