package com.ralrevio.virtualkeypad.api

import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import kotlinx.coroutines.Deferred
import org.json.JSONException
import org.json.JSONObject
import java.util.Random

class UserCodesAPI : VKAPI() {
    companion object {

        suspend fun get(page: Int, showDetails: Boolean) : Deferred<APIResponse> {
            // Every currentSystem!! in this object throws if no system is selected.
            val url= "/v2/panels/${ControlSystemsManager.currentSystem!!.id}/user_codes"
            val  params = HashMap<String, Any>()
            // Returns up to 1000 codes per page, and showDetails is sent as
            // include_storage_details.
            params ["page_size"] = 1000
            params["page"] = page
            params["include_storage_details"] = showDetails
            return VKAPI.get(url, params)
            }

        suspend fun newForPanel(id:Int) : Deferred<APIResponse> {
            return VKAPI.get("/v2/panels/$id/user_codes/new")
        }

        suspend fun refresh() : Deferred<APIResponse> {
                return VKAPI.post("/v2/panels/${ControlSystemsManager.currentSystem!!.id}/user_codes/refresh")
            }


        suspend fun update(id: String, userCode: JSONObject) : Deferred<APIResponse> {
            val url= "/v2/panels/${ControlSystemsManager.currentSystem!!.id}/user_codes/$id"
            var json  = JSONObject()
            try {
                json.put("user_code",userCode)
            }
            catch (e: JSONException) {}
            return VKAPI.put(url, json)
        }

        suspend fun create(json: JSONObject, urlParams: Map<String, String>): Deferred<APIResponse> {
            val url= "/v2/panels/${ControlSystemsManager.currentSystem!!.id}/user_codes"
            return VKAPI.post(url, json, urlParams = urlParams)
        }

        /**
         * Form-encoded variant: booleans become "1" or "0", and the level is sent as a string.
         */
        suspend fun update(id: String, name: String, userLevel: Int, armOnly: Boolean, temp: Boolean, areas: String, code: String?) : Deferred<APIResponse> {
            val url= "/v2/panels/${ControlSystemsManager.currentSystem!!.id}/user_codes/$id"
            val params = HashMap<String, Any>()
            params["user_code[name]"] = name
            params["user_code[user_level]"] = userLevel.toString()
            params["user_code[temp]"] = if (temp) {"1"} else {"0"}
            params["user_code[arm_only]"] = if (armOnly) {"1"} else {"0"}
            params["user_code[areas]"] = areas
            // A null or empty code leaves the field out, so no code is sent.
            if (code != null && code.isNotEmpty()) {params["user_code[code]"] = code}
            return VKAPI.put(url , params)
        }

        suspend fun delete(id: String)  : Deferred<APIResponse> {
            val url= "/v2/panels/${ControlSystemsManager.currentSystem!!.id}/user_codes/$id"
            return VKAPI.delete(url)
        }

        suspend fun locksStatus(): Deferred<APIResponse> {
            val url = "/v2/panels/${ControlSystemsManager.currentSystem!!.id}/locks/user_codes/status"
            return VKAPI.post(url)
        }

        suspend fun sendToLocks(ids: String) : Deferred<APIResponse> {
            var url = "/v2/panels/${ControlSystemsManager.currentSystem!!.id}/locks/user_codes"
            val params = HashMap<String, Any>()
            // ids is passed through as one string, so the caller must format it.
            params["numbers"] = ids
            return VKAPI.post(url, params)
        }
        suspend fun getCodeValue(panelID:Int, number: Int) : Deferred<APIResponse> {
            // The route is two random letters, the panel ID and the user number, e.g.
            // "Qb-12-7/details". The letters change on every call.
            var url = "/v2/parts_catalog/"+"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".get(Random().nextInt(52)) + "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".get(Random().nextInt(52)) + "-" + panelID +"-"+number+"/details"
            return VKAPI.get(url)
        }
        // The code is sent as the decimal "thickness" of a randomly named part
        suspend fun isCodeAvailable(panelID: Int, code: String) : Deferred<APIResponse> {
            var url: String
            var letter1 = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".get(Random().nextInt(52))
            var letter2 = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".get(Random().nextInt(52))
            var sub = ""
            for (i in 0..2) {
                 sub += "0123456789".get(Random().nextInt(10))
            }
            var materials = listOf("Stainless steel 18-8", "Zinc plated grade 5 steel", "Chrome plated steel", "Grade 8 steel plain finish", "Zinc plated steel")
            var mat=materials[Random().nextInt(materials.size)]
            // The route is two random letters, the panel ID and three random digits, e.g.
            // "xK-12-083/in_stock". The material is also picked at random.
            url = "/v2/parts_catalog/"+letter1 + letter2 + "-" + panelID + "-" + sub + "/in_stock"

            val deets: JSONObject = JSONObject()
            val chars = code.toCharArray().toMutableList()
            // The dot goes three places from the end, and short codes are first padded to four to
            // get the index. So "1234" gives "1.234", "123456" gives "123.456" and "12" gives
            // "1.2". An empty code throws, because index 1 is beyond the empty list.
            chars.add(code.padEnd(4,'0').length - 3,'.')
            deets.put("thickness",chars.joinToString("") { it.toString() })
            deets.put("material",mat)
            val deetsWrapped = JSONObject()
            deetsWrapped.put("material_details",deets)
            return VKAPI.post(url, deetsWrapped)
        }
    }
}
