/*
 * Converts a site access profile between panel JSON and this object's fields, some of which are
 * inherited from Profile. The init block seeds defaults in optionMap. extract then overwrites
 * those defaults and fills the list fields from a JSON object, and jsonify writes them back out
 * under snake_case keys. If extract runs on a reused instance, sched_N schedules are appended to
 * the existing list unless accessible_schedules replaces it. extract reads keys that jsonify never
 * writes (linked_profile_id, private_doors), and it writes floors in a flatter form than it reads
 * them.
 */
package com.ralrevio.virtualkeypad.models.siteModels

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.models.Profile
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SiteProfile :Profile() {

	var id: Int? = null
	var panelId: Int = 0
	var floorNumbers = arrayListOf<Int>()
	var linkedProfileId: Int = 0
	var doDelete = false
	var managerFirst: ManagerFirstSetting? = null

	/**
	 * panelValue is the single-letter code stored under manager_first in the JSON, and textId is a
	 * string resource used for display.
	 */
	enum class ManagerFirstSetting(val textId: Int, val panelValue: String){
		OFF(R.string.off, "U"),
		REQUIRES_MANAGER(R.string.requires_manager, "N"),
		IS_MANAGER(R.string.is_manager, "Y")
	}

	/**
	 * These defaults last only until extract runs; after that only dualAuth can keep its default,
	 * because the other nine keys are always overwritten.
	 */
	init {
		optionMap["snsrReset"] = false
		optionMap["lckdwn"] = false
		optionMap["lkdnOvrrd"] = false
		optionMap["dLckUlck"] = true
		optionMap["doorAccss"] = true
		optionMap["outputsOn"] = true
		optionMap["userCodes"] = true
		optionMap["scheds"] = true
		optionMap["cardPPin"] = false
		optionMap["dualAuth"] = false
	}

	@Throws(JSONException::class)
	override fun extract(`object`: JSONObject) {
		`object`.apply {
			if (has("id")) id = optInt("id")
			name = optString("name")
			panelId = `object`.optInt("panel_id")
			// getInt throws JSONException when number is missing or not numeric, unlike the opt
			// reads above it.
			number = `object`.getInt("number")

			managerFirst = when{
				// An unrecognized code yields null: "Y" gives IS_MANAGER but "X" gives null, and
				// jsonify then leaves the key out.
				has("manager_first") -> ManagerFirstSetting.values().firstOrNull { it.panelValue == `object`.optString("manager_first") }
				else -> null
			}

			// get throws JSONException when the key is absent, so these nine flags are required in
			// the input; only dual_auth is optional.
			optionMap["snsrReset"] = parseBool(get("snsr_reset"))
			optionMap["lckdwn"] = parseBool(get("lckdwn"))
			optionMap["lkdnOvrrd"] = parseBool(get("lkdn_ovrrd"))
			optionMap["dLckUlck"] = parseBool(get("d_lck_ulck"))
			optionMap["doorAccss"] = parseBool(get("door_accss"))
			optionMap["outputsOn"] = parseBool(get("outputs_on"))
			optionMap["userCodes"] = parseBool(get("user_codes"))
			optionMap["scheds"] = parseBool(get("scheds"))
			optionMap["cardPPin"] = parseBool(get("card_p_pin"))
            if (has("dual_auth")) optionMap["dualAuth"] = parseBool(get("dual_auth"))

			(1..8).forEach {
				if (has("sched_$it")) {
					val schedule = `object`.optInt("sched_$it", -1)
					if (schedule > 0) accessibleSchedules.add(schedule)
				}
			}

			run {
				// When present, this list replaces accessibleSchedules and discards anything the
				// sched_N loop added.
				if (has("accessible_schedules")) {
					val schedules = `object`.getJSONArray("accessible_schedules")
					accessibleSchedules = ArrayList()
					(0 until schedules.length()).forEach {
						accessibleSchedules.add(schedules.getInt(it))
					}
				}
			}

			if(has("access_areas")){
				val areas = `object`.getJSONArray("access_areas")
				accessibleAreas = ArrayList()
				(0 until areas.length()).mapTo(accessibleAreas) { areas.getInt(it) }
			}

			// This runs after the access_areas check, so when both keys exist this array wins.
			if (has("accessible_areas")) {
				val areas = `object`.getJSONArray("accessible_areas")
				accessibleAreas = ArrayList()
				(0 until areas.length()).forEach {
					accessibleAreas.add(areas.getInt(it))
				}
			}

			if (has("private_doors")) {
				// optJSONArray returns null for a non-array value, which leaves privateDoors
				// unchanged.
				`object`.optJSONArray("private_doors")?.let { jsonArr ->
					privateDoors = ArrayList()
					(0 until jsonArr.length()).forEach { privateDoors?.add(jsonArr.getInt(it)) }
				}
			}

			if (has("armable_areas")) {
				val areas = `object`.getJSONArray("armable_areas")
				armableAreas = ArrayList()
				(0 until areas.length()).forEach {
					armableAreas.add(areas.getInt(it))
				}
			}

			if (has("floors")) {
				val floors = `object`.getJSONArray("floors")
				floorNumbers = ArrayList()
				(0 until floors.length()).forEach { i ->
					floors.getJSONObject(i).apply { if (has("floor_number")) floorNumbers.add(optInt("floor_number")) }
				}
			}
			// Becomes 0 when the key is absent.
			linkedProfileId = optInt("linked_profile_id")
		}
	}

	@Throws(JSONException::class)
	override fun jsonify(): JSONObject {
		val sObject = JSONObject()

		id?.let { sObject.put("id", it) }
		sObject.put("name", name)

		// A zero number counts as unset and is left out.
		if(number != 0){
			sObject.put("number", number)
		}
		sObject.put("panel_id", panelId)

		managerFirst?.let{
			sObject.put("manager_first", it.panelValue ?: "")
		}

		// A key missing from optionMap is written as false.
		sObject.put("snsr_reset", formatBool(optionMap["snsrReset"] ?: false))
		sObject.put("lckdwn", formatBool(optionMap["lckdwn"] ?: false))
		sObject.put("lkdn_ovrrd", formatBool(optionMap["lkdnOvrrd"] ?: false))
		sObject.put("d_lck_ulck", formatBool(optionMap["dLckUlck"] ?: false))
		sObject.put("door_accss", formatBool(optionMap["doorAccss"] ?: false))
		sObject.put("outputs_on", formatBool(optionMap["outputsOn"] ?: false))
		sObject.put("user_codes", formatBool(optionMap["userCodes"] ?: false))
		sObject.put("scheds", formatBool(optionMap["scheds"] ?: false))
		sObject.put("card_p_pin", formatBool(optionMap["cardPPin"] ?: false))
		sObject.put("dual_auth", formatBool(optionMap["dualAuth"] ?: false))

		run {
			val sArray = JSONArray()
			accessibleSchedules.forEach { sArray.put(it) }
			sObject.put("accessible_schedules", sArray)
		}

		run {
			val sArray = JSONArray()
			accessibleAreas.forEach { sArray.put(it) }
			sObject.put("accessible_areas", sArray)
		}

		run {
			val sArray = JSONArray()
			armableAreas.forEach { sArray.put(it) }
			sObject.put("armable_areas", sArray)
		}

		run {
			val sArray = JSONArray()
			// Floors are written as a flat array of number strings, such as ["3"], not as the
			// objects extract reads.
			floorNumbers.forEach { sArray.put(it.toString()) }
			sObject.put("floors", sArray)
		}
		return sObject
	}
}
