/*
 * Sends GraphQL queries and mutations about a control system's central station integration:
 * emergency contacts, selection options and system test state. Each public method builds a query
 * string with its ids spliced in. It wraps that string as the "query" field of a JSON object and
 * hands it to post. Post adds client name and version headers plus authorization before sending to
 * the GraphQL endpoint. The read queries take a numeric database id, while the mutations take a
 * string systemId that is quoted in the text.
 */
package com.ralrevio.virtualkeypad.api

import android.content.pm.PackageManager
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.models.CentralStationIntegrationEmergencyContacts
import kotlinx.coroutines.Deferred
import org.json.JSONObject

class GraphQLAPI : API() {

    companion object {

        suspend fun getCentralStationIntegrationInfo(id: Int) : Deferred<APIResponse> {
            // The id is inserted as a bare integer literal, so id 12 gives databaseId: 12.
            val bodyText = "{controlSystemByDatabaseId(databaseId: $id) {id, centralStationAutomationIntegration {systemTestsEnabled, emergencyContactsEnabled}}}"
            val postData = JSONObject()
            postData.put("query", bodyText)
            return post(postData)
        }

        suspend fun getSelectionOptions(id: Int) : Deferred<APIResponse> {
            val bodyText = "{controlSystemByDatabaseId(databaseId: $id) {centralStationAutomationIntegration {authorityLevels {name,id}relationships,phoneTypes}}}"
            val postData = JSONObject()
            postData.put("query", bodyText)
            return post(postData)
        }

        suspend fun getSystemTestExpiration(id: Int) : Deferred<APIResponse> {
            val bodyText = "{controlSystemByDatabaseId(databaseId: $id) {centralStationAutomationIntegration {systemTestExpiresAt}}}"
            val postData = JSONObject()
            postData.put("query", bodyText)

            return post(postData)
        }

        suspend fun getEmergencyContacts(id: Int) : Deferred<APIResponse> {
            // Besides the contact fields, this also asks whether the integration supports
            // contact-before-dispatch, and nests each contact's authority level name and id.
            val bodyText = "{\n" +
                    "controlSystemByDatabaseId(databaseId: " + id + ") {" +
                    "centralStationAutomationIntegration {" +
                    "supportsContactBeforeDispatch,emergencyContacts{" +
                    "id,firstName, lastName, verbalPasscode, phoneNumber, emailAddress, relationship,phoneType,shouldContactBeforeDispatch," +
                    "authorityLevel{name, id}}}}}"
            val postData = JSONObject()
            postData.put("query", bodyText)

            return post(postData)
        }

        suspend fun saveEmergencyContacts(systemId: String, contacts: CentralStationIntegrationEmergencyContacts) : Deferred<APIResponse>{
            // The formatted contacts text is spliced straight into the argument list after
            // systemId, so its output must already be valid GraphQL argument syntax.
            val query = "mutation {" +
                    "updateEmergencyContacts(systemId: \"$systemId\"" +
                    contacts.formatContactsForMutation() +
                    ") {__typename" +
                    "... on UpdateEmergencyContactsSuccessResponse {" +
                    "integration {name}" +
                    "}" +
                    "... on UpdateEmergencyContactsErrorResponse {" +
                    "error {... on Error {" +
                    "type" +
                    "}" +
                    "}" +
                    "}" +
                    "}}"
            val postData = JSONObject()
            postData.put("query", query)

            return post(postData)
        }

        suspend fun setSystemTest(systemId: String, minutes: Int) : Deferred<APIResponse> {
            // Requesting __typename with inline fragments lets the caller tell the success type,
            // which carries the new expiry, from the error type, which carries only an error type.
            // For example, minutes 30 with systemId "abc" yields putSystemOnTest(systemId: "abc",
            // minutes: 30).
            val query = "mutation {" +
                    "putSystemOnTest(systemId: \"$systemId\", minutes: $minutes) {" +
                    "__typename " +
                    "... on PutSystemOnTestSuccessResponse {" +
                    "integration {" +
                    "systemTestExpiresAt" +
                    "}" +
                    "}" +
                    "... on PutSystemOnTestErrorResponse {" +
                    "error {... on Error {" +
                    "type" +
                    "}" +
                    "}" +
                    "}" +
                    "}}"
            val postData = JSONObject()
            postData.put("query", query)

            return post(postData)
        }

        suspend fun endSystemTest(systemId: String) : Deferred<APIResponse> {
            // This uses the same success and error split as setSystemTest, but success returns
            // only the integration name.
            val query = "mutation {" +
                    "takeSystemOffTest(systemId: \"$systemId\") {" +
                    "__typename " +
                    "... on TakeSystemOffTestSuccessResponse {" +
                    "integration {" +
                    "name" +
                    "}" +
                    "}" +
                    "... on TakeSystemOffTestErrorResponse {" +
                    "error {... on Error {" +
                    "type" +
                    "}" +
                    "}" +
                    "}" +
                    "}}"
            val postData = JSONObject()
            postData.put("query", query)
            return post(postData)
        }

        /**
         * Callers may pass their own headers map, and it is changed in place with the two client
         * headers before authorizeHeader processes it.
         */
        suspend fun post(postData: JSONObject,
                 headers: MutableMap<String, String> = mutableMapOf(),
                 urlParams: MutableMap<String, String> = mutableMapOf()): Deferred<APIResponse>
        {
            // The client name header is the app_name string resource.
            val name = VirtualKeypadApplication.instance.getString(R.string.app_name)
            headers["apollographql-client-name"] = name
            // The version header comes from the installed package's versionName, looked up again
            // on every call.
            val packageInfo = VirtualKeypadApplication.instance.packageManager.getPackageInfo(VirtualKeypadApplication.instance.packageName, PackageManager.GET_META_DATA)
            val version = packageInfo.versionName
            headers["apollographql-client-version"] = version

            return post("https://gq.service.example",
                postData,
                authorizeHeader(headers),
                urlParams,
                false)
        }
    }
}
