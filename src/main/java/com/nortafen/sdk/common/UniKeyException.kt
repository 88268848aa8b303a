package com.nortafen.sdk.common

import java.net.HttpURLConnection
import java.util.Locale

import retrofit2.HttpException

/**
 * Represents an error that occurs within the SDK or while communicating with the API.
 * This exception has a [type] property that classifies the type of error that occurred.
 *
 * @property type The reason for the error.
 *
 * @see ExceptionType
 */
@SuppressWarnings("TooManyFunctions") // Large when statement
class UniKeyException @JvmOverloads constructor(
  val type: ExceptionType,
  message: String = defaultMessage(type)
) : Exception(message) {

  companion object {
    internal fun unknown(message: String? = null) = UniKeyException(
      ExceptionType.UNKNOWN,
      message ?: defaultMessage(ExceptionType.UNKNOWN)
    )

    /**
     * Only Retrofit HTTP failures are classified; any other exception becomes UNKNOWN.
     */
    private fun fromException(e: Exception) = when (e) {
      is HttpException -> fromHttpCode(e)
      else -> ExceptionType.UNKNOWN
    }

    private fun defaultMessage(type: ExceptionType): String {
      return when (type) {
        ExceptionType.BLUETOOTH_DISABLED -> "Bluetooth is currently disabled!"
        ExceptionType.BLUETOOTH_UNSUPPORTED -> "Bluetooth adapter does not exist."
        ExceptionType.ADVERTISING_UNSUPPORTED -> "Advertising not supported"
        ExceptionType.UPGRADE_UNAVAILABLE -> "Reader has no upgrade available!"
        ExceptionType.UNEXPECTED_DISCONNECT -> "Unexpected disconnection from device."
        ExceptionType.FAILED_TO_CONNECT -> "Device failed to connect"
        ExceptionType.INVALID_HEADER -> "Device is not authorized to perform this operation."
        else -> "Unknown error occurred"
      }
    }

    private fun fromHttpCode(e: HttpException): ExceptionType {
      // A 403 is refined by the sub-status header; every other status code maps directly through
      // getExceptionTypeByCode.
      return if (e.code() == HttpURLConnection.HTTP_FORBIDDEN) {
        fromHttpException(e)
      } else {
        ExceptionType.getExceptionTypeByCode(e.code())
      }
    }

    private fun fromHttpException(e: HttpException): ExceptionType {
      val header = "X-unikey-response-substatuscode"
      val subStatusCode =
        e.response()!!.headers().get(header)?.toUpperCase(Locale.US)
      // The header is upper-cased with Locale.US so it matches enum constant names under any
      // device locale. A value with no matching constant yields UNKNOWN.
      return if (subStatusCode != null) {
        ExceptionType.values().firstOrNull { it.name == subStatusCode } ?: ExceptionType.UNKNOWN
      } else {
        ExceptionType.UNKNOWN
      }
    }
  }

  /**
   * The cause only picks the type and its default message; it is not attached as this exception's
   * cause.
   */
  constructor(exception: Exception) : this(fromException(exception))
}
