/*
 * Renames a reader through the admin API, then writes the renamed reader into the local reader
 * cache. Blank names fail before any request is made. Otherwise the network call, the cache lookup
 * and the store run in sequence. Any failure becomes a UniKeyException, and HTTP errors are mapped
 * by status code after their JSON error body is parsed with Moshi.
 */
package com.nortafen.sdk.commercial.usecase.impl

import com.squareup.moshi.Moshi
import com.nortafen.sdk.commercial.data.reader.ReaderSyncedDataSource
import com.nortafen.sdk.commercial.network.admin.AdminClient
import com.nortafen.sdk.commercial.network.admin.values.ErrorResponse
import com.nortafen.sdk.commercial.network.admin.values.Organization
import com.nortafen.sdk.commercial.network.admin.values.ReaderUpdateRequest
import com.nortafen.sdk.commercial.usecase.UpdateReaderName
import com.nortafen.sdk.commercial.values.ReaderValue
import com.nortafen.sdk.common.ExceptionType
import com.nortafen.sdk.common.UniKeyException
import com.nortafen.sdk.support.logging.Unilog
import io.reactivex.Completable
import okhttp3.ResponseBody
import retrofit2.HttpException
import java.net.HttpURLConnection
import java.util.UUID
import javax.inject.Inject

internal class UpdateReaderNameImpl @Inject constructor(
  moshi: Moshi,
  private val adminClient: AdminClient,
  private val readerSyncedDataSource: ReaderSyncedDataSource
) : UpdateReaderName {

  private val errorResponseAdapter = moshi.adapter(ErrorResponse::class.java)

  /**
   * Builds a ReaderValue that keeps the receiver's values except those passed, so copy(name = x)
   * changes only the name; the result is an anonymous object rather than the receiver's own type.
   */
  private fun ReaderValue.copy(
    organization: Organization = this.organization,
    id: UUID = this.id,
    version: String = this.version,
    isUpgradeAvailable: Boolean = this.isUpgradeAvailable,
    availableUpgradeVersion: String = this.availableUpgradeVersion,
    name: String = this.name
  ) = object : ReaderValue {
    override fun getOrganization() = organization
    override fun getId() = id
    override fun getVersion() = version
    override fun isUpgradeAvailable() = isUpgradeAvailable
    override fun getAvailableUpgradeVersion() = availableUpgradeVersion
    override fun getName() = name
  }

  /**
   * Skips parsing for 200 and 401, and yields null when the body does not read as an
   * ErrorResponse, so the caller falls back to "Unknown error".
   */
  private fun parseError(body: ResponseBody, code: Int) =
    if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_UNAUTHORIZED) {
      null
    } else {
      try {
        errorResponseAdapter.fromJson(body.source())
      } catch (cause: Exception) {
        null
      }
    }

  private fun toUniKeyException(body: ResponseBody, code: Int): UniKeyException {
    val error = parseError(body, code)
    val message = error?.message ?: "Unknown error"
    Unilog.e("${UpdateReaderNameImpl::class.qualifiedName}: $message")
    // Only 400, 403 and 404 carry the message. For example, a 403 whose body parses gives
    // INVALID_CREDENTIAL with the server's message, while 401 and unlisted codes such as 500 carry
    // none.
    return when (code) {
      HttpURLConnection.HTTP_OK -> throw IllegalArgumentException()
      HttpURLConnection.HTTP_BAD_REQUEST -> UniKeyException(ExceptionType.INVALID_ARGUMENTS, message)
      HttpURLConnection.HTTP_UNAUTHORIZED -> UniKeyException(ExceptionType.INVALID_HEADER)
      HttpURLConnection.HTTP_FORBIDDEN -> UniKeyException(ExceptionType.INVALID_CREDENTIAL, message)
      HttpURLConnection.HTTP_NOT_FOUND -> UniKeyException(ExceptionType.INVALID_TOKEN, message)
      else -> UniKeyException(ExceptionType.UNKNOWN)
    }
  }

  private fun updateReaderNameCompletable(
    organizationId: String,
    readerId: UUID,
    name: String
  ) =
    adminClient.updateReaderName(
      readerId.toString(),
      ReaderUpdateRequest(name = name)
    )
      .ignoreElement()
      .andThen(Completable.defer {
        // Deferring the lookup means it is built only after the server call completes, so the
        // cache changes only when the server accepts the rename.
        readerSyncedDataSource.getCachedReader(organizationId, readerId)
          .toSingle()
          .flatMapCompletable {
            readerSyncedDataSource.store(it.copy(name = name))
          }
      })
      .onErrorResumeNext { cause ->
        Completable.error(
          if (cause is HttpException) {
            // An HttpException with an error body is mapped by its status code; without a body it
            // becomes an unknown error.
            cause.response()?.errorBody()?.let { body ->
              cause.code().let { code ->
                toUniKeyException(body = body, code = code)
              }
            } ?: UniKeyException.unknown()
          } else {
            // Non-HTTP failures, including cache lookup or store errors, become unknown errors
            // that keep the original message.
            UniKeyException.unknown(message = cause.message)
          }
        )
      }

  override fun invoke(organizationId: String, readerId: UUID, name: String): Completable {
    // isBlank rejects empty and whitespace-only names, such as "  ", without touching the network.
    return if (name.isBlank()) {
      Completable.error(
        UniKeyException(
          ExceptionType.INVALID_ARGUMENTS,
          "Name cannot be blank"
        )
      )
    } else {
      updateReaderNameCompletable(
        organizationId = organizationId,
        readerId = readerId,
        name = name
      )
    }
  }
}
