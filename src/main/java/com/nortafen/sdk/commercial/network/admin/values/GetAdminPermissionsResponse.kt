/*
 * Holds a permission record with seven nullable string fields. The JSON key "device_shared_secret"
 * fills sharedSecret, so both names must change together to keep the wire format.
 */
package com.nortafen.sdk.commercial.network.admin.values

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GetAdminPermissionsResponse(
    @Json(name = "id") val id: String?,
    @Json(name = "grantee_id") val granteeId: String?,
    @Json(name = "grantor_id") val grantorId: String?,
    @Json(name = "status") val status: String?,
    @Json(name = "permission_type") val permissionType: String?,
    @Json(name = "certificate") val certificate: String?,
    @Json(name = "device_shared_secret") val sharedSecret: String?
)
