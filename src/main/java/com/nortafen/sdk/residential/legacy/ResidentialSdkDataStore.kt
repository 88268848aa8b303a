/*
 * Saves and restores the residential login session on top of DefaultSdkDataStore, and keeps the
 * AccountManager's logged-in account in step with what is stored. Reading rebuilds a
 * SessionAuthentication from RUniKey.AccountManager.account. Storing goes the other way: it builds
 * an Account, logs it in, stores it, initializes UniKeyDatabase, and then writes the email, the
 * device certificate and a profile JSON. Lock keys from a multi-lock response are serialized with
 * Moshi and handed to LockAndPermissionStore as a JSONObject. Each Completable or Maybe does its
 * work only when subscribed.
 */
package com.nortafen.sdk.residential.legacy

import com.squareup.moshi.Moshi
import com.nortafen.sdk.commercial.persistence.AccountStore
import com.nortafen.sdk.common.persistence.UniKeyDatabase
import com.nortafen.sdk.residential.RUniKey
import com.nortafen.sdk.residential.auth.SessionAuthentication
import com.nortafen.sdk.residential.auth.network.AuthenticationResponseJson
import com.nortafen.sdk.residential.auth.network.ProfileJson
import com.nortafen.sdk.residential.key.network.MultiLockJson
import com.nortafen.sdk.residential.network.legacy.accounts.Account
import com.nortafen.sdk.residential.persistence.DefaultSdkDataStore
import com.nortafen.sdk.residential.persistence.EmailSharedPrefsManager
import com.nortafen.sdk.residential.persistence.impl.LockAndPermissionStore
import com.nortafen.sdk.support.util.Assert
import io.reactivex.Completable
import io.reactivex.Maybe
import org.json.JSONObject
import retrofit2.Response
import javax.inject.Inject

class ResidentialSdkDataStore @Inject() constructor(
  private val moshi: Moshi,
  private val accountStore: AccountStore,
  private val uniKeyDatabase: UniKeyDatabase,
  private val emailSharedPrefsManager: EmailSharedPrefsManager,
  private val lockAndPermissionStore: LockAndPermissionStore,
  private val accountManager: AccountManager
) : DefaultSdkDataStore(accountStore, uniKeyDatabase) {

  /**
   * Clears the base-class session state first, then logs out, so the account manager stops
   * reporting an account.
   */
  override fun clearSessionAuthentication() {
    super.clearSessionAuthentication()
    accountManager.logout()
  }

  override fun getSessionAuthentication(): Maybe<SessionAuthentication> {
    // Emits a session only while an account is logged in; otherwise it completes empty, so callers
    // see no session rather than an error.
    return Maybe.create {
      val account = RUniKey.AccountManager.account
      if (account != null) {
        it.onSuccess(sessionAuthenticationFromAccount(account))
      } else {
        it.onComplete()
      }
    }
  }

  override fun getStoreKeysCompletable(response: Response<MultiLockJson>): Completable {
    // Store keys in the local database
    return Completable.create {
      // Moshi serializes the body to a string, which is then parsed into a JSONObject, because
      // saveJson takes org.json objects.
      val multiLockJson = JSONObject(MultiLockJson.jsonAdapter(moshi).toJson(response.body()))
      lockAndPermissionStore.saveJson(multiLockJson, true)
      it.onComplete()
    }
  }

  override fun getStoreSessionAuthenticationCompletable(
    sessionAuthentication: SessionAuthentication
  ): Completable {
    return Completable.create {
      // The `!!` on the shared secret throws inside Completable.create, which delivers it as
      // onError before anything is logged in or stored.
      val account = Account.unsafeCreateAccount(
        sessionAuthentication.userId(),
        sessionAuthentication.username(),
        sessionAuthentication.id(),
        sessionAuthentication.sharedSecretForCreatingAuthToken()!!
      )

      val sessionJson = createSessionJson(
        account.userId,
        account.username,
        sessionAuthentication
      )

      // The `!!` throws if there is no certificate, before anything has been stored.
      val certificate = sessionAuthentication.certificate()!!

      // Login and account storage come first; initialize then runs before the device certificate
      // and profile are written into the database, and its result goes through Assert.that.
      accountManager.login(account)
      accountStore.store(account)
      Assert.that(uniKeyDatabase.initialize())
      emailSharedPrefsManager.storeEmail(account.username)
      uniKeyDatabase.persistDevice(certificate)
      uniKeyDatabase.saveProfileJsonToDatabase(sessionJson)
      it.onComplete()
    }

  }

  /**
   * Builds the stored profile record, for example {"id": userId, "username": username, "profile":
   * {...}, "account": {...}}; the nested objects are Moshi output parsed back into JSONObjects.
   */
  private fun createSessionJson(
    userId: String,
    username: String,
    authentication: SessionAuthentication
  ) = JSONObject().apply {
    put("id", userId)
    put("username", username)
    put("profile", JSONObject(ProfileJson.jsonAdapter(moshi).toJson(authentication.profile())))
    put("account", JSONObject(AuthenticationResponseJson.AccountJson.jsonAdapter(moshi).toJson(authentication.account())))
  }

}
