/*
 * Keeps the current control system's user codes in a singleton: the promise loads them page by
 * page, filters out reserved numbers by panel family and keypad type, and stores the result in
 * userCodes. The synchronous finders and nextCode read only that stored list, so they see codes
 * only after get or refresh has filled it. Create, update, delete and refresh wait on the server
 * job and then call clear, which resets the code promise, the credentials and the part/model
 * cache. clear also runs whenever ControlSystemsManager reports a change.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.UserCodesAPI
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.helpers.Pager
import com.ralrevio.virtualkeypad.helpers.Polyssory
import com.ralrevio.virtualkeypad.helpers.Promissory
import com.ralrevio.virtualkeypad.managers.SystemOptionsManager.KEYPAD_TYPE
import com.ralrevio.virtualkeypad.models.ControlSystem
import com.ralrevio.virtualkeypad.models.ControlSystemPanel
import com.ralrevio.virtualkeypad.models.UserCode
import com.ralrevio.virtualkeypad.models.XRUserCode
import com.ralrevio.virtualkeypad.models.XTUserCode
import com.ralrevio.virtualkeypad.models.siteModels.SiteUserCode
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.apache.commons.lang3.Range
import org.json.JSONObject
import java.util.Locale

object UserCodesManager {
  /**
   * Replaced as a whole on each load by promise; delete edits it in place and returns this same
   * list.
   */
  var userCodes: MutableList<UserCode> = mutableListOf()
  val ECP_LIMIT = 20
  val XT30_LIMIT = 30
  val XT50_LIMIT = 99
  val XTLP_LIMIT = 99
  val XR_LIMIT = 9999
  val NEWER_TAKEOVER_LIMIT = 99

  val XT_MAX_NAME_LENGTH = 16

  /**
   * Codes are keyed by number, so if two pages carry the same number, the later one wins. Panels
   * in the XR550 family parse as XRUserCode and all others as XTUserCode.
   */
  val promise = Promissory<List<UserCode>> {
    coroutineScope {
      val system = ControlSystemsManager.currentSystem
      val isXR550 = system?.panel?.hardwareFamily == ControlSystemPanel.Family.XR550
      val userCodes = async {
        // All three conditions must hold: dealer setting, system service and user permission. This
        // is the same rule as supportsShowCodes, but applied to currentSystem.
        val useStoredUserCodes = DealerInfoManager.getInfo().storeUserCodes &&
          ControlSystemsManager.currentSystem?.servicesManager?.storeUserCodes == true &&
          UserManager.user.userPermissions[ControlSystemsManager.currentSystem?.id]?.viewStoredUserCodes == true

        // The key lambda uses number!!, so a code without a number throws.
        Pager({ page ->
          val response = UserCodesAPI.get(page, useStoredUserCodes)
          val parser = APIParser.v2ArrayParser
          try {
            parser.parse(
              response.await(),
              if (isXR550) XRUserCode::class.java else XTUserCode::class.java
            )
          } catch (e: Exception) {
            throw APIParser.errorFor(e)
          }
        }, { it.number!! }).loadAll().associateBy { it.number }.toMutableMap()
      }
      val value = userCodes.await()
      if (!isXR550) {
        // Keys are padded strings, so only the exact "0001" is removed; "1" would remain.
        value.remove("0001")
      }
      val keypadType = ControlSystemsManager.checkKeypadType()
      if (keypadType == SystemOptionsManager.KEYPAD_TYPE.ECP) {
        if (ControlSystemsManager.currentSystem?.panel?.allowECPUserTwo() != true) {
          value.remove("0002")
        }
      }
      UserCodesManager.userCodes = value.values.toMutableList()
      UserCodesManager.userCodes
    }
  }

  fun supportsShowCodes(system: ControlSystem?): Boolean {
    return DealerInfoManager.getInfo().storeUserCodes &&
      system?.servicesManager?.storeUserCodes == true &&
      UserManager.user.userPermissions[system.id]?.viewStoredUserCodes == true
  }

  /**
   * Keyed by code number, and always uses currentSystem's id. A null key returns an empty pair
   * with no request.
   */
  val codesPromise = Polyssory<Int, Pair<String, String>> {
    if (it == null) {
      return@Polyssory Pair("", "")
    }
    val data = APIParser.parse {
      UserCodesAPI.getCodeValue(ControlSystemsManager.currentSystem!!.id, it)
    }.`object`
    val partNumber = data!!.getJSONObject("detail").getString("part_num")
    val modelNumber =
      data.getJSONObject("detail").getString("model_num")
    Pair(partNumber, modelNumber)
  }

  suspend fun getSiteCodes(panelId: Int?, codeNum: Int?): Pair<String, String> {
    if (codeNum == null) {
      return Pair("", "")
    }
    if (panelId == null) {
      return Pair("", "")
    }
    // Cached pairs are keyed only by code number, so a pair fetched for one panel is returned for
    // another panel until clear runs.
    if (codesPromise.contains(codeNum)) {
      return codesPromise.get(codeNum)!!
    }
    val data = APIParser.parse { UserCodesAPI.getCodeValue(panelId, codeNum) }.`object`
    val partNumber = data!!.getJSONObject("detail").getString("part_num")
    val modelNumber =
      data.getJSONObject("detail").getString("model_num")
    val pair = Pair(partNumber, modelNumber)
    codesPromise.set(codeNum, pair)
    return pair
  }

  suspend fun get(): List<UserCode> {
    return promise.get()
  }

  suspend fun new(system: ControlSystem): UserCode {
    // X001 panels get SiteUserCode. Whichever class is chosen must have a no-arg constructor for
    // newInstance.
    val klass = when (system.panel.hardwareFamily) {
      ControlSystemPanel.Family.XR550 -> XRUserCode::class.java
      ControlSystemPanel.Family.X001 -> SiteUserCode::class.java
      else -> XTUserCode::class.java
    }
    val response = UserCodesAPI.newForPanel(system.id)
    val parser = APIParser.namedSingletonParser
    val code = (try {
      parser.parse(response.await(), klass.newInstance())
    } catch (e: Exception) {
      throw APIParser.errorFor(e)
    }) as UserCode
    // XR template codes come back with their four profile slots and the profile list emptied.
    if (code is XRUserCode) {
      code.profile1 = ""
      code.profile2 = ""
      code.profile3 = ""
      code.profile4 = ""
      code.profiles = mutableListOf()
    }
    return code
  }

  suspend fun refresh(): List<UserCode> {
    clear()
    // Waits for the server-side refresh job, then calls get(true) to reload instead of returning
    // the earlier result.
    JobStatusManager.waitOnJob(UserCodesAPI.refresh())
    return promise.get(true)
  }

  suspend fun update(code: UserCode): UserCode {
    // Does not reload: it returns the caller's object unchanged and leaves userCodes as it was.
    JobStatusManager.waitOnJob(UserCodesAPI.update(code.number!!, code.jsonify()))
    clear()
    return code
  }

  suspend fun create(code: UserCode, mobileCredentials: JSONObject? = null): UserCode {
    val data = JSONObject()
    data.put("user_code", code.jsonify())
    if (mobileCredentials != null) {
      data.put("generate_mobile_credential", mobileCredentials)
    }
    var params = mutableMapOf<String, String>()
    // Codes made from an invalid-code event send inv_code=true. After the job finishes, that
    // event's client-event entry is set to false.
    if (code.isFromInvalid) {
      params = mutableMapOf(Pair("inv_code", "true"))
    }
    APIParser.parseResponse { JobStatusManager.waitOnJob(UserCodesAPI.create(data, params)) }
    if (code.isFromInvalid) {
      EventManager.clientEventPromises.set(
        Pair(
          code.invalidEventPanelId,
          code.invalidEventId
        ), false
      )
    }
    clear()
    get()
    // Throws NoSuchElementException if the reloaded list has no code with this number.
    return userCodes.first { it.number == code.number }
  }

  suspend fun delete(code: UserCode): Collection<UserCode> {
    JobStatusManager.waitOnJob(UserCodesAPI.delete(code.number!!))
    clear()
    userCodes.removeAll { it.number == code.number }
    return userCodes
  }

  fun codeLength(system: ControlSystem? = ControlSystemsManager.currentSystem): Range<Int> {
    return system?.panel?.hardwareFamily?.codeRange ?: Range.between(4, 4)
  }

  fun pinLength(): Range<Int> {
    return Range.between(1, 6)
  }

  /**
   * keyLimit is an exclusive upper bound. Example: XT30 family, model "XT30", NORMAL keypad gives
   * limit 30, so candidates are 2..29 as two digits; with codes 2 and 3 taken, the result is "04".
   * Families other than XT30 use 9999 and four digits. The result is "" when no number is free.
   */
  fun nextCode(tempCodes: List<UserCode>): String {
    val xt30 =
      ControlSystemsManager.currentSystem?.panel?.hardwareFamily == ControlSystemPanel.Family.XT30

    val keyLimit = if (xt30) {
      when (ControlSystemsManager.currentSystem!!.panel.hardwareModel) {
        "XT50" -> XT50_LIMIT
        "XTLP" -> XTLP_LIMIT
        else -> when (SystemOptionsManager.keypadType) {
          KEYPAD_TYPE.NORMAL -> XT30_LIMIT
          else -> {
            // A missing or non-numeric software version counts as 0, so such ECP panels get the
            // limit of 20.
            if ((ControlSystemsManager.currentSystem?.panel?.softwareVersion?.toIntOrNull()
                ?: 0) >= 194
            ) NEWER_TAKEOVER_LIMIT else ECP_LIMIT
          }
        }
      }
    } else XR_LIMIT
    val pad = if (xt30) "%02d" else "%04d"

    val isEcp = SystemOptionsManager.keypadType == KEYPAD_TYPE.ECP

    // On ECP keypads, numbering starts at 2 only when the panel allows user two; otherwise it
    // starts at 3.
    val startLimit =
      if (ControlSystemsManager.currentSystem?.panel?.allowECPUserTwo() == true) 2 else 3

    // Non-numeric numbers are skipped, and "0005" counts as 5, so padded and unpadded forms
    // collide.
    val existingSet =
      (userCodes + tempCodes).filter { it.number?.toIntOrNull() != null }.map { it.number.toString().toInt() }
        .toHashSet()

    val nextInt = (2 until keyLimit).firstOrNull { !existingSet.contains(it) && (!isEcp || it >= startLimit) }

    return if (nextInt != null) String.format(Locale.US, pad, nextInt) else ""
  }

  fun findByNumber(number: Int): UserCode? {
    // toInt throws NumberFormatException if any stored number is not numeric.
    return userCodes.find { it.number?.toInt() == number }
  }

  suspend fun allCredentialIds(): List<Int> {
    // Throws if any code has no credentialId.
    return promise.get().map { it.credentialId!! }
  }

  fun findUserCodesForCredential(credentialId: Int): List<UserCode> {
    return userCodes.filter { it.credentialId == credentialId }
  }

  fun findUserCodesForPerson(personId: Int?): List<UserCode> {
    if (personId == null) {
      return mutableListOf()
    }
    return userCodes.filter { it.credential?.person?.id == personId }
  }

  fun getStandaloneUserCodes(): List<UserCode> {
    // A code counts as standalone when it has no credential or its credential has no person.
    return userCodes.filter { it.credential?.person == null }
  }

  suspend fun available(panelId: Int?, code: String?): Boolean {
    if (code == null) {
      return false
    }
    if (panelId == null) {
      return false
    }
    // Any failure, including a network error or a missing field, returns false; only "yes" returns
    // true.
    return try {
      (APIParser.parse {
        UserCodesAPI.isCodeAvailable(panelId, code)
      }.`object`?.getJSONObject("availability")
        ?.getJSONObject("material_details")?.getString("available") == "yes")
    } catch (e: Exception) {
      false
    }
  }

  init {
    // Registered when the object is first initialised, so switching systems drops cached codes.
    ControlSystemsManager.onChange { _, _ ->
      clear()
    }
  }

  fun clear() {
    // Credentials are cleared together with the codes, and the part/model cache is cleared as
    // well.
    promise.clear()
    CredentialsManager.clear()
    codesPromise.clear()
  }
}
