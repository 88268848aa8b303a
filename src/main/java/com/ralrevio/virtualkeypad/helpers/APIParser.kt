/*
 * Converts APIResponse JSON into Model instances. Each named parser object expects one JSON shape:
 * a "response" wrapper, a single named key, a "value" array, a bare array, a given key, or a
 * GraphQL payload. It hands that shape to private read helpers, which fill models through
 * Model.extract. A ParseError from those helpers is rethrown with the response attached. The
 * public parse overloads await the network Deferred, run the chosen parser and pass any caught
 * Exception through errorFor. errorFor maps RejectionError cases by HTTP status and body
 * error_code to specific APIError types, and maps unknown hosts to NetworkError.
 */
package com.ralrevio.virtualkeypad.helpers

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.trimQuotes
import com.ralrevio.virtualkeypad.api.APIError
import com.ralrevio.virtualkeypad.api.APIResponse
import com.ralrevio.virtualkeypad.api.AuthenticationError
import com.ralrevio.virtualkeypad.api.MissingError
import com.ralrevio.virtualkeypad.api.NetworkError
import com.ralrevio.virtualkeypad.api.PanelBusyError
import com.ralrevio.virtualkeypad.api.PanelConnectError
import com.ralrevio.virtualkeypad.api.ParseError
import com.ralrevio.virtualkeypad.api.RejectionError
import com.ralrevio.virtualkeypad.api.UserCodeError
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.models.GqlModel
import com.ralrevio.virtualkeypad.models.Model

import java.net.HttpURLConnection
import java.net.UnknownHostException
import java.util.NoSuchElementException

import kotlinx.coroutines.Deferred

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object APIParser {
  /**
   * Expects {"anyName":[{...},{...}]}. It reads the array under the first key and makes one model
   * per element.
   */
  val namedArrayParser: ArrayParser = object: ArrayParser {
    @Throws(APIError::class)
    override fun <T: Model> parse(response: APIResponse, classOfT: Class<out T>): List<T> {
      return try {
        val jsonObject = jsonObject(response)
        readNamedArray(jsonObject, classOfT)
      } catch (error: ParseError) {
        // The read helpers build ParseError without the response, so it is wrapped again here to
        // carry the response for later mapping and handling.
        throw ParseError(R.string.an_error_occurred, error, response)
      }
    }
  }

  /**
   * Expects the model array under the fixed key "value".
   */
  val valueArrayParser: ArrayParser = object: ArrayParser {
    @Throws(APIError::class)
    override fun <T: Model> parse(response: APIResponse, classOfT: Class<out T>): List<T> {
      return try {
        val jsonObject = jsonObject(response)
        readValueArray(jsonObject, classOfT)
      } catch (error: ParseError) {
        throw ParseError(R.string.an_error_occurred, error, response)
      }
    }
  }


  /**
   * Expects {"anyName":{...}} and fills the given instance from the inner object.
   */
  val namedSingletonParser: SingletonParser = object: SingletonParser {
    @Throws(APIError::class)
    override fun <T: Model, U: T> parse(response: APIResponse, instance: U): T {
      return try {
        val jsonObject = jsonObject(response)
        readNamedObject(jsonObject, instance)
      } catch (error: ParseError) {
        throw ParseError(R.string.an_error_occurred, error, response)
      }
    }
  }


  /**
   * Expects {"response":{"anyName":{...}}}.
   */
  val responseSingletonParser: SingletonParser = object: SingletonParser {
    @Throws(APIError::class)
    override fun <T: Model, U: T> parse(response: APIResponse, instance: U): T {
      return try {
        val jsonObject = jsonObject(response)
        readResponseSingleton(jsonObject, instance)
      } catch (error: ParseError) {
        throw ParseError(R.string.an_error_occurred, error, response)
      }
    }
  }

  /**
   * Treats the whole top-level object as the model's fields.
   */
  val plainSingletonParser: SingletonParser = object: SingletonParser {
    @Throws(APIError::class)
    override fun <T: Model, U: T> parse(response: APIResponse, instance: U): T {
      return try {
        val jsonObject = jsonObject(response)
        readObject(jsonObject, instance)
      } catch (error: ParseError) {
        throw ParseError(R.string.an_error_occurred, error, response)
      }
    }
  }

  /**
   * Declared as a SingletonParser, but it expects {"response":{"anyName":[{...}]}}. Only the first
   * array element is used to fill the instance.
   */
  val responseUnitArrayParser: SingletonParser = object: SingletonParser {
    @Throws(APIError::class)
    override fun <T: Model, U: T> parse(response: APIResponse, instance: U): T {
      return try {
        val jsonObject = jsonObject(response)
        readResponseUnitArray(jsonObject, instance)
      } catch (error: ParseError) {
        throw ParseError(R.string.an_error_occurred, error, response)
      }
    }
  }

  /**
   * Expects {"response":{"anyName":[ ... ]}}, with each element a plain model object.
   */
  val responseArrayParser: ArrayParser = object: ArrayParser {
    @Throws(APIError::class)
    override fun <T: Model> parse(response: APIResponse, classOfT: Class<out T>): List<T> {
      return try {
        val jsonObject = jsonObject(response)
        readResponseArray(jsonObject, classOfT)
      } catch (error: ParseError) {
        throw ParseError(R.string.an_error_occurred, error, response)
      }
    }
  }

  /**
   * Expects a top-level array in which each element wraps its model under a single name, for
   * example [{"user":{...}},{"user":{...}}].
   */
  val v2ArrayParser: ArrayParser = object: ArrayParser {
    @Throws(APIError::class)
    override fun <T: Model> parse(response: APIResponse, classOfT: Class<out T>): List<T> {
      return try {
        val array = jsonArray(response)
        readV2Array(array, classOfT)
      } catch (error: ParseError) {
        throw ParseError(R.string.an_error_occurred, error, response)
      }
    }
  }

    /**
     * Expects a top-level array of plain model objects.
     */
    val arrayParser: ArrayParser = object: ArrayParser {
      @Throws(APIError::class)
      override fun <T: Model> parse(response: APIResponse, classOfT: Class<out T>): List<T> {
        return try {
          val array = jsonArray(response)
          readArray(array, classOfT)
        } catch (error: ParseError) {
          throw ParseError(R.string.an_error_occurred, error, response)
        }
      }
    }

  val stringValueParser: StringValueParser = object: StringValueParser {
    @Throws(APIError::class)
    override fun parse(response: APIResponse): String {
      // A null body becomes an empty string. Otherwise surrounding whitespace is trimmed before
      // trimQuotes is applied.
      return (response.body?.trim() ?: "").trimQuotes()
    }
  }

  val keyArrayParser: KeyArrayParser = object: KeyArrayParser {
    @Throws(APIError::class, JSONException::class)
    override fun <T: Model> parse(response: APIResponse, key: String, classOfT: Class<out T>): List<T> {
      return try {
        val jsonObject = jsonObject(response)
        // A missing key throws JSONException. That is not caught as ParseError here, so it leaves
        // the parser without the response attached.
        val array = jsonObject.getJSONArray(key)
        readArray(array, classOfT)
      } catch (error: ParseError) {
        throw ParseError(R.string.an_error_occurred, error, response)
      }
    }
  }


  /**
   * Parses a GraphQL-style {"data-like key":{...}} payload and turns error keys or mutation error
   * typenames into APIError.
   */
  val gqlSingletonParser: SingletonParser = object: SingletonParser {
    @Throws(APIError::class)
    override fun <T: Model, U: T> parse(response: APIResponse, instance: U): T {
      return try {
        val jsonObject = jsonObject(response)
        readGqlNamedObject(jsonObject, instance)
      } catch (error: ParseError) {
        throw ParseError(R.string.an_error_occurred, error, response)
      }
    }
  }

  /**
   * call is invoked inside the try, so failures in starting the request and in awaiting it are
   * both mapped by errorFor. The reified default means callers can leave out classOfT.
   */
  suspend inline fun <reified T: Model> parse(
    call: suspend () -> Deferred<APIResponse>,
    parser: ArrayParser,
    classOfT: Class<out T> = T::class.java
  ): List<T> {
    try {
      val deferred = call()
      val response = deferred.await()
      return parser.parse(response, classOfT)
    } catch (e: Exception ) {
      // CancellationException is caught here too. Since it is neither an APIError nor an
      // UnknownHostException, errorFor logs it and rethrows it unchanged.
      throw errorFor(e)
    }
  }

  /**
   * This version is not suspend and is for a response already received. It still maps any failure
   * through errorFor.
   */
  inline fun <reified T: Model> parse(
    response: APIResponse,
    parser: ArrayParser,
    classOfT: Class<out T> = T::class.java
  ): List<T> {
    try {
      return parser.parse(response, classOfT)
    } catch (e: Exception ) {
      throw errorFor(e)
    }
  }


  /**
   * Not reified, so the caller must pass classOfT explicitly.
   */
  suspend inline fun <T: Model> parse(
    promise: Deferred<APIResponse>,
    parser: ArrayParser,
    classOfT: Class<out T>
  ): List<T> {
    try {
      val response = promise.await()
      return parser.parse(response, classOfT)
    } catch (e: Exception ) {
      throw errorFor(e)
    }

  }


  /**
   * Returns the body as a string through a StringValueParser.
   */
  suspend fun parse(
    call: suspend () -> Deferred<APIResponse>,
    parser: StringValueParser
  ): String {
    try {
      val deferred = call()
      val response = deferred.await()
      return parser.parse(response)
    } catch (e: Exception ) {
      throw errorFor(e)
    }
  }


  /**
   * Only awaits and maps errors. The raw response is returned without parsing.
   */
  suspend fun parse(call: suspend () -> Deferred<APIResponse>): APIResponse {
    return try {
      val deferred = call()
      deferred.await()
    } catch (e: Exception ) {
      throw errorFor(e)
    }
  }


  suspend inline fun <reified T: Model> parse(
    call: suspend () -> Deferred<APIResponse>,
    parser: SingletonParser,
    classOfT: Class<out T> = T::class.java
  ): T {
    try {
      val deferred = call()
      val response = deferred.await()
      // newInstance needs an accessible no-arg constructor. If it fails, the reflection exception
      // is logged and rethrown by errorFor.
      return parser.parse(response, classOfT.newInstance())
    } catch (e: Exception ) {
      throw errorFor(e)
    }
  }

  /**
   * Parses an already-received response into a new instance of classOfT.
   */
  suspend inline fun <reified T: Model> parse(
    response: APIResponse,
    parser: SingletonParser,
    classOfT: Class<out T> = T::class.java
  ): T {
    try {
      return parser.parse(response, classOfT.newInstance())
    } catch (e: Exception ) {
      throw errorFor(e)
    }
  }


  /**
   * Takes a Deferred that has already started, not a factory, and reads the array stored under
   * key.
   */
  suspend inline fun <reified T: Model> parse(
    call: Deferred<APIResponse>,
    parser: KeyArrayParser,
    key: String,
    classOfT: Class<out T> = T::class.java
  ): List<T> {
    try {
      val response = call.await()
      return parser.parse(response, key, classOfT)
    } catch (e: Exception ) {
      throw errorFor(e)
    }
  }


  /**
   * Here call yields the APIResponse directly instead of a Deferred.
   */
  suspend fun parseResponse(call: suspend () -> APIResponse): APIResponse {
    try {
      return call()
    } catch (e: Exception ) {
      throw errorFor(e)
    }
  }

  suspend inline fun <reified T: Model> parseResponse(
    response: suspend () -> APIResponse,
    parser: SingletonParser,
    classOfT: Class<out T> = T::class.java
  ): T {
    try {
      // response() is invoked inside the try, so a failed request is mapped the same way as a
      // failed parse.
      return parser.parse(response(), classOfT.newInstance())
    } catch (e: Exception ) {
      throw errorFor(e)
    }
  }


  /**
   * Fills the instance the caller supplies instead of making a new one.
   */
  suspend inline fun <T: Model, U: T> parse(
    call: suspend () -> Deferred<APIResponse>,
    parser: SingletonParser,
    instance: U
  ): T {
    try {
      val deferred = call()
      val response = deferred.await()
      return parser.parse(response, instance)
    } catch (e: Exception ) {
      throw errorFor(e)
    }
  }


  /**
   * Same as the call-based version, but awaits a Deferred that has already started.
   */
  suspend inline fun <T: Model, U: T> parse(
    promise: Deferred<APIResponse>,
    parser: SingletonParser,
    instance: U
  ): T {
    try {
      val response = promise.await()
      return parser.parse(response, instance)
    } catch (e: Exception ) {
      throw errorFor(e)
    }
  }

  /**
   * Awaits a Deferred that has already started and fills a new instance of classOfT.
   */
  suspend inline fun <reified T: Model> parse(
    promise: Deferred<APIResponse>,
    parser: SingletonParser,
    classOfT: Class<out T> = T::class.java
  ): T {
    try {
      val response = promise.await()
      return parser.parse(response, classOfT.newInstance())
    } catch (e: Exception ) {
      throw errorFor(e)
    }
  }

  /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
   * JSON Parsing
   */

  // Response singleton: {"response": {MODELNAME: {...}}}
  @Throws(APIError::class)
  private fun <T: Model, U: T> readResponseSingleton(`object`: JSONObject, instance: U): T {
    return try {
      // A missing "response" key throws JSONException, which becomes a ParseError without the
      // response.
      val jsonObject = `object`.getJSONObject("response")
      readNamedObject(jsonObject, instance)
    } catch (error: JSONException) {
      throw ParseError(R.string.an_error_occurred, error)
    }
  }

  // Response array: {"response": {MODELNAME: [ ... ]}}}
  @Throws(APIError::class)
  private fun <T: Model> readResponseArray(`object`: JSONObject, classOfT: Class<out T>): List<T> {
    return try {
      // A missing "response" key throws JSONException, which becomes a ParseError without the
      // response.
      val jsonObject = `object`.getJSONObject("response")
      readNamedArray(jsonObject, classOfT)
    } catch (error: JSONException) {
      throw ParseError(R.string.an_error_occurred, error)
    }
  }

  // Response array that expects just one item: {"response": {MODELNAME: [ ... ]}}}
  @Suppress("SameParameterValue")
  @Throws(APIError::class)
  private fun <T: Model, U: T> readResponseUnitArray(`object`: JSONObject, instance: U): U {
    return try {
      // A missing "response" key throws JSONException, which becomes a ParseError without the
      // response.
      val jsonObject = `object`.getJSONObject("response")
      readNamedUnitArray(jsonObject, instance)
    } catch (error: JSONException) {
      throw ParseError(R.string.an_error_occurred, error)
    }
  }

  // JSON API-like structure: {"MODELNAME(plural)": [ ... ]}}}
  @Throws(APIError::class)
  private fun <T: Model> readNamedArray(`object`: JSONObject, classOfT: Class<out T>): List<T> {
    return try {
      // Uses the first key the iterator yields, so the object should hold a single key. An empty
      // object throws NoSuchElementException, which this catch does not handle.
      val array = `object`.getJSONArray(`object`.keys().next())
      readArray(array, classOfT)
    } catch (error: JSONException) {
      throw ParseError(R.string.an_error_occurred, error)
    }
  }

  // JSON API-like structure: {"MODELNAME": [{...}]}
  @Throws(APIError::class)
  private fun <T: Model, U: T> readNamedUnitArray(`object`: JSONObject, instance: U): U {
    return try {
      // Uses the first key the iterator yields, so the object should hold a single key.
      val array = `object`.getJSONArray(`object`.keys().next())
      readUnitArray(array, instance)
    } catch (error: JSONException) {
      throw ParseError(R.string.an_error_occurred, error)
    }
  }

  // Raw JSON structure: {"value": [{...}]}
  @Throws(APIError::class)
  private fun <T: Model> readValueArray(`object`: JSONObject, classOfT: Class<out T>): List<T> {
    return try {
      // A missing "value" key, or a value that is not an array, throws JSONException and ends as a
      // ParseError.
      val array = `object`.getJSONArray("value")
      readArray(array, classOfT)
    } catch (error: JSONException) {
      throw ParseError(R.string.an_error_occurred, error)
    }
  }

  // JSON API-like structure: [{MODELNAME: {...}}, {MODELNAME: {...}}, ...]
  @Throws(APIError::class)
  private fun <T: Model> readV2Array(array: JSONArray?, classOfT: Class<out T>): List<T> {
    return try {
      // A null array becomes a ParseError through the NullPointerException catch below.
      if (array == null) { throw NullPointerException() }
      (0 until array.length()).map { readNamedObject(array.getJSONObject(it), classOfT.newInstance()) }
    } catch (error: JSONException) {
      throw ParseError(R.string.an_error_occurred, error)
    } catch (error: InstantiationException) {
      // Reflection failures in newInstance are reported as a plain APIError, not a ParseError, so
      // parsers do not wrap them with the response.
      throw APIError(R.string.an_error_occurred, error)
    } catch (error: IllegalAccessException) {
      throw APIError(R.string.an_error_occurred, error)
    } catch (error: NullPointerException) {
      throw ParseError(R.string.an_error_occurred, error)
    }
  }

  // Array with no name, just JSONObjects
  @Throws(APIError::class)
  private fun <T: Model> readArray(array: JSONArray?, classOfT: Class<out T>): List<T> {
    return try {
      // A null array becomes a ParseError through the NullPointerException catch below, while an
      // empty array gives an empty list.
      if (array == null) { throw NullPointerException() }
      (0 until array.length()).map { readObject(array.getJSONObject(it), classOfT.newInstance()) }
    } catch (error: JSONException) {
      throw ParseError(R.string.an_error_occurred, error)
    } catch (error: InstantiationException) {
      throw APIError(R.string.an_error_occurred, error)
    } catch (error: IllegalAccessException) {
      throw APIError(R.string.an_error_occurred, error)
    } catch (error: NullPointerException) {
      throw ParseError(R.string.an_error_occurred, error)
    }
  }

  @Throws(APIError::class)
  private fun <T: Model, U: T> readNamedObject(`object`: JSONObject, instance: U): T {
    return try {
      // An empty object makes keys().next() throw NoSuchElementException. That is reported as a
      // plain APIError, not a ParseError.
      val jsonObject = `object`.getJSONObject(`object`.keys().next())
      readObject(jsonObject, instance)
    } catch (error: JSONException) {
      throw ParseError(R.string.an_error_occurred, error)
    } catch (error: NoSuchElementException) {
      throw APIError(R.string.an_error_occurred, error)
    }
  }

  @Throws(APIError::class)
  private fun <T: Model, U: T> readUnitArray(array: JSONArray, instance: U): T {
    return try {
      // Only element 0 is read and any further elements are ignored. An empty array throws
      // JSONException, which becomes a ParseError.
      val jsonObject = array.getJSONObject(0)
      readObject(jsonObject, instance)
    } catch (error: JSONException) {
      throw ParseError(R.string.an_error_occurred, error)
    } catch (error: NoSuchElementException) {
      throw APIError(R.string.an_error_occurred, error)
    }
  }

  @Throws(APIError::class)
  private fun <T: Model, U: T> readObject(`object`: JSONObject, instance: U): T {
    return try {
      // extract changes the passed instance in place, and that same object is then returned as T.
      instance.extract(`object`)
      instance
    } catch (error: JSONException) {
      throw ParseError(R.string.an_error_occurred, error)
    } catch (error: IllegalArgumentException) {
      throw ParseError(R.string.an_error_occurred, error)
    }
  }

  @Throws(APIError::class)
  private fun jsonObject(response: APIResponse): JSONObject {
    // A response with no parsed JSON object fails here with the response attached. Otherwise the
    // object is returned.
    if (response.`object` == null) {
      throw ParseError(R.string.an_error_occurred, NullPointerException(), response)
    }
    return response.`object` ?: throw NullPointerException()
  }

  @Throws(APIError::class)
  private fun jsonArray(response: APIResponse): JSONArray {
    // A response with no parsed JSON array fails here with the response attached. Otherwise the
    // array is returned.
    if (response.array == null) {
      throw ParseError(R.string.an_error_occurred, NullPointerException(), response)
    }
    return response.array ?: throw NullPointerException()
  }

  /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
   * APIError Utilities
   */

  fun errorFor(e: Exception): Exception {
    // APIError values are refined by the overload below, and UnknownHostException becomes a
    // NetworkError with no response. Any other exception is logged and returned unchanged, so
    // callers rethrow the original.
    return if (APIError::class.java.isAssignableFrom(e.javaClass)) {
      errorFor(e as APIError)
    } else if (UnknownHostException::class.java.isAssignableFrom(e.javaClass)) {
      NetworkError(R.string.error_no_connection, null)
    } else {
      Logger.log(Logger.Level.ERROR, "APIError", e.message, e)
      e
    }
  }

  fun errorFor(apiError: APIError): APIError {
    val response = apiError.response
    // Only RejectionError and its subclasses are remapped, and any other APIError is returned as
    // is. The checks run in order: no response or status 0 gives NetworkError, 401 gives
    // AuthenticationError and 404 gives MissingError. After that, the body's error_code decides.
    // For example, status 500 with {"error_code":1} gives PanelBusyError.
    var error = if (RejectionError::class.java.isAssignableFrom(apiError.javaClass)) {
      when {
        response == null -> NetworkError(R.string.error_no_connection, response)
        response.statusCode == 0 -> NetworkError(R.string.error_no_connection, response)
        response.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED -> AuthenticationError(R.string.not_logged_in, response)
        response.statusCode == HttpURLConnection.HTTP_NOT_FOUND -> MissingError(response)
        response.`object` != null -> try {
          // optInt returns 0 when error_code is missing, so such bodies fall into the generic
          // RejectionError branch.
          when (response.`object`?.optInt("error_code")) {
            7 -> PanelConnectError(R.string.unable_to_connect_message, response)
            1 -> PanelBusyError(R.string.panel_busy, response)
            9 -> UserCodeError(R.string.invalid_usercode, response)
            8 -> RejectionError(R.string.operation_cancelled, response)
            else -> RejectionError(R.string.an_error_occurred, response)
          }
        } catch (e: JSONException) {
          ParseError(R.string.an_error_occurred, e)
        }
        else -> apiError
      }
    } else {
      apiError
    }
    // Copies the underlying exception from the incoming error so the cause survives when a new
    // error object is made.
    error.exception = apiError.exception
    return error
  }

  /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
   * GraphQL
   */

  @Throws(APIError::class)
  private fun <T: Model, U: T> readGqlNamedObject(`object`: JSONObject, instance: U): T {
    return try {
      // Reads only the first top-level key. A payload whose first key is "error" or "errors" is
      // treated as a failure before any model data is read.
      val key = `object`.keys().next()
      when (key) {
        "error", "errors" -> throw APIError(R.string.an_error_occurred)
        else -> null
      }
      val jsonObject = `object`.getJSONObject(key)
      // A failed mutation is reported as a "<Name>ErrorResponse" typename
      if (instance is GqlModel) {
        instance.mutationNames.forEach {
          // For example, the mutation name "createUser" fails when its result has __typename
          // "CreateUserErrorResponse", because capitalize uppercases only the first letter.
          if (jsonObject.has(it) && jsonObject.getJSONObject(it).optString("__typename") == "${it.capitalize()}ErrorResponse") {
            throw APIError(R.string.an_error_occurred)
          }
        }
      }
      // The instance is filled from the whole object under the first key, not from an individual
      // mutation's result.
      readObject(jsonObject, instance)
    } catch (error: JSONException) {
      throw ParseError(R.string.an_error_occurred, error)
    } catch (error: NoSuchElementException) {
      throw APIError(R.string.an_error_occurred, error)
    }
  }

  /**
   * Implementations make a fresh T for each array element from classOfT.
   */
  interface ArrayParser {
    @Throws(APIError::class)
    fun <T: Model> parse(response: APIResponse, classOfT: Class<out T>): List<T>
  }

  /**
   * Implementations fill the supplied instance and return it typed as T.
   */
  interface SingletonParser {
    @Throws(APIError::class)
    fun <T: Model, U: T> parse(response: APIResponse, instance: U): T
  }

  interface StringValueParser {
    @Throws(APIError::class)
    fun parse(response: APIResponse): String
  }

  /**
   * Also declares JSONException, because a lookup of a missing key is not converted into
   * ParseError.
   */
  interface KeyArrayParser {
    @Throws(APIError::class, JSONException::class)
    fun <T: Model> parse(response: APIResponse, key: String, classOfT: Class<out T>): List<T>
  }

}
