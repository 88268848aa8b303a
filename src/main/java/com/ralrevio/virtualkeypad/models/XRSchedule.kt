/*
 * Models a weekly schedule with an open and a close time per day, held in the inherited week map
 * under a day prefix plus "Open" or "Close", together with lists of area, output, door and
 * favorite ids and an optional temporary date range. extract fills an instance from JSON and
 * jsonify writes the same keys back, and prune starts from jsonify's output and strips whole
 * groups of keys. Parceling also goes through that JSON text: writeToParcel writes the jsonify
 * string, and CREATOR runs extract on a new instance, so both methods must keep their keys in
 * step.
 */
package com.ralrevio.virtualkeypad.models

import android.os.Parcel
import android.os.Parcelable
import com.ralrevio.virtualkeypad.helpers.TimeHelper
import com.ralrevio.virtualkeypad.managers.ScheduleManager
import org.joda.time.DateTime
import org.joda.time.DateTimeConstants
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

open class XRSchedule: Schedule(), Parcelable {

	override var number: Int = 0
	/**
	 * Stored in JSON as "Y" or "N"; the two dates below are written and read alongside it.
	 */
	var tempSchedule: Boolean = false
	override var name: String = ""
	var tempScheduleBeginDate: DateTime = DateTime.now()
	var tempScheduleEndDate: DateTime = DateTime.now()
	var areas = mutableListOf<Int>()
	var outputs = mutableListOf<Int>()
	var doors = mutableListOf<Int>()
	var favorites = mutableListOf<Int>()
	override val supportsTwilight: Boolean = true
	override val endType: EndType
		get() = EndType.ANY_DAY

	/**
	 * Seeds all fourteen keys so that getBegin and getEnd, which use getValue, work on a new
	 * instance. Open entries carry their weekday and close entries do not.
	 */
	init {
		week["sunOpen"] = ScheduleTime(DateTimeConstants.SUNDAY)
		week["monOpen"] = ScheduleTime(DateTimeConstants.MONDAY)
		week["tueOpen"] = ScheduleTime(DateTimeConstants.TUESDAY)
		week["wedOpen"] = ScheduleTime(DateTimeConstants.WEDNESDAY)
		week["thuOpen"] = ScheduleTime(DateTimeConstants.THURSDAY)
		week["friOpen"] = ScheduleTime(DateTimeConstants.FRIDAY)
		week["satOpen"] = ScheduleTime(DateTimeConstants.SATURDAY)
		week["sunClose"] = ScheduleTime()
		week["monClose"] = ScheduleTime()
		week["tueClose"] = ScheduleTime()
		week["wedClose"] = ScheduleTime()
		week["thuClose"] = ScheduleTime()
		week["friClose"] = ScheduleTime()
		week["satClose"] = ScheduleTime()
	}

	override fun getBegin(offset: Int): ScheduleTime {
		// dayPrefixes is a map, so an offset with no entry gives a null prefix, producing a key
		// that is not in week and making getValue throw.
		return week.getValue(ScheduleManager.dayPrefixes[offset] + "Open")
	}

	override fun getEnd(offset: Int): ScheduleTime {
		return week.getValue(ScheduleManager.dayPrefixes[offset] + "Close")
	}

	override fun setBegin(offset: Int, scheduleTime: ScheduleTime) {
		// Applies only to fixed TIME values on a Sunday or Monday whose day of month is 7 or more.
		// A Sunday on day 14 gives 14 / 7 = 2 and moves back one week to day 7, day 7 gives 1 and
		// also moves, and days 1 to 6 give 0 and stay.
		if (scheduleTime.type == TimeType.TIME && (scheduleTime.time.dayOfWeek == DateTimeConstants.SUNDAY ||
						scheduleTime.time.dayOfWeek == DateTimeConstants.MONDAY) &&
				scheduleTime.time.dayOfMonth / 7 > 0)
			scheduleTime.time = scheduleTime.time.minusWeeks(1)
		week[ScheduleManager.dayPrefixes[offset] + "Open"] = scheduleTime
		// Setting a sunrise or sunset begin rewrites every begin that is already sunrise or sunset
		// to the new type and offset, so all twilight begins share one setting. TIME entries are
		// left as they are.
		if (scheduleTime.type == TimeType.SUNRISE || scheduleTime.type == TimeType.SUNSET)
			for (i in ScheduleManager.dayPrefixes.keys) {
				if (getBegin(i).type == TimeType.SUNSET || getBegin(i).type == TimeType.SUNRISE) {
					getBegin(i).type = scheduleTime.type
					getBegin(i).offset = scheduleTime.offset
				}
			}
	}

	override fun setEnd(offset: Int, scheduleTime: ScheduleTime) {
		// Same rules as setBegin, applied to the close entries.
		if (scheduleTime.type == TimeType.TIME && (scheduleTime.time.dayOfWeek == DateTimeConstants.SUNDAY ||
						scheduleTime.time.dayOfWeek == DateTimeConstants.MONDAY) &&
				scheduleTime.time.dayOfMonth / 7 > 0)
			scheduleTime.time = scheduleTime.time.minusWeeks(1)
		week[ScheduleManager.dayPrefixes[offset] + "Close"] = scheduleTime
		if (scheduleTime.type == TimeType.SUNRISE || scheduleTime.type == TimeType.SUNSET)
			for (i in ScheduleManager.dayPrefixes.keys) {
				if (getEnd(i).type == TimeType.SUNSET || getEnd(i).type == TimeType.SUNRISE) {
					getEnd(i).type = scheduleTime.type
					getEnd(i).offset = scheduleTime.offset
				}
			}
	}

	/**
	 * Gives the id lists new empty instances and clears the name. It leaves week, number and the
	 * temporary fields as they are.
	 */
	fun initialize() {
		name = ""
		favorites = mutableListOf()
		doors = mutableListOf()
		outputs = mutableListOf()
		areas = mutableListOf()
	}

	/**
	 * getInt, getString and getJSONArray throw JSONException when a key is missing, so those keys
	 * are required. The temporary fields use opt calls and fall back instead.
	 */
	override fun extract(`object`: JSONObject) {
		super.extract(`object`)
		number = `object`.getInt("number")
		name = `object`.getString("name")
		week["sunOpen"] = ScheduleTime(DateTimeConstants.SUNDAY, `object`, "sun_open")
		week["monOpen"] = ScheduleTime(DateTimeConstants.MONDAY, `object`, "mon_open")
		week["tueOpen"] = ScheduleTime(DateTimeConstants.TUESDAY, `object`, "tue_open")
		week["wedOpen"] = ScheduleTime(DateTimeConstants.WEDNESDAY, `object`, "wed_open")
		week["thuOpen"] = ScheduleTime(DateTimeConstants.THURSDAY, `object`, "thu_open")
		week["friOpen"] = ScheduleTime(DateTimeConstants.FRIDAY, `object`, "fri_open")
		week["satOpen"] = ScheduleTime(DateTimeConstants.SATURDAY, `object`, "sat_open")
		week["sunClose"] = ScheduleTime(`object`, "sun_close")
		week["monClose"] = ScheduleTime(`object`, "mon_close")
		week["tueClose"] = ScheduleTime(`object`, "tue_close")
		week["wedClose"] = ScheduleTime(`object`, "wed_close")
		week["thuClose"] = ScheduleTime(`object`, "thu_close")
		week["friClose"] = ScheduleTime(`object`, "fri_close")
		week["satClose"] = ScheduleTime(`object`, "sat_close")
		// The ids are appended to the current lists, so calling extract twice on one instance
		// repeats them unless initialize runs in between.
		val areaIds = `object`.getJSONArray("area_ids")
		var i = 0
		val l = areaIds.length()
		while (i < l) {
			areas.add(areaIds.getInt(i))
			i++
		}
		val outputsIds = `object`.getJSONArray("output_ids")
		i = 0
		val m = outputsIds.length()
		while (i < m) {
			outputs.add(outputsIds.getInt(i))
			i++
		}
		val doorIds = `object`.getJSONArray("door_ids")
		i = 0
		val n = doorIds.length()
		while (i < n) {
			doors.add(doorIds.getInt(i))
			i++
		}
		val favoriteIds = `object`.getJSONArray("favorite_ids")
		i = 0
		val o = favoriteIds.length()
		while (i < o) {
			favorites.add(favoriteIds.getInt(i))
			i++
		}

		// A missing key or any value other than exactly "Y" gives false.
		tempSchedule = `object`.optString("temp_sched") == "Y"
		// Falls back to the current time whenever parseDateTime returns null.
		tempScheduleBeginDate = TimeHelper.parseDateTime(`object`.optString("begin_date")) ?: DateTime.now()
		tempScheduleEndDate = TimeHelper.parseDateTime(`object`.optString("end_date")) ?: DateTime.now()
	}

	/**
	 * Writes the same keys that extract reads, so its output can be passed back through extract.
	 */
	override fun jsonify(): JSONObject {
		val json = super.jsonify()
		json.put("number", number)
		json.put("name", name)
		jsonifyScheduleTime(json, "sun_open", week["sunOpen"])
		jsonifyScheduleTime(json, "mon_open", week["monOpen"])
		jsonifyScheduleTime(json, "tue_open", week["tueOpen"])
		jsonifyScheduleTime(json, "wed_open", week["wedOpen"])
		jsonifyScheduleTime(json, "thu_open", week["thuOpen"])
		jsonifyScheduleTime(json, "fri_open", week["friOpen"])
		jsonifyScheduleTime(json, "sat_open", week["satOpen"])
		jsonifyScheduleTime(json, "sun_close", week["sunClose"])
		jsonifyScheduleTime(json, "mon_close", week["monClose"])
		jsonifyScheduleTime(json, "tue_close", week["tueClose"])
		jsonifyScheduleTime(json, "wed_close", week["wedClose"])
		jsonifyScheduleTime(json, "thu_close", week["thuClose"])
		jsonifyScheduleTime(json, "fri_close", week["friClose"])
		jsonifyScheduleTime(json, "sat_close", week["satClose"])

		val areaJson = JSONArray()
		for (areaId in areas)
			areaJson.put(areaId)
		json.put("area_ids", areaJson)

		val outputJson = JSONArray()
		for (outputId in outputs)
			outputJson.put(outputId)
		json.put("output_ids", outputJson)

		val doorJson = JSONArray()
		for (doorId in doors)
			doorJson.put(doorId)
		json.put("door_ids", doorJson)

		val favoriteJson = JSONArray()
		for (favoriteId in favorites)
			favoriteJson.put(favoriteId)
		json.put("favorite_ids", favoriteJson)

		// Written as "Y" or "N" to match the check in extract.
		json.put("temp_sched", if (tempSchedule) "Y" else "N")
		json.put("begin_date", TimeHelper.formatISOTime(tempScheduleBeginDate))
		json.put("end_date", TimeHelper.formatISOTime(tempScheduleEndDate))

		return json
	}

	/**
	 * Builds the full JSON, then removes each group named in attributes. "times" drops all
	 * fourteen day keys and three suffixed keys per day, and JSONObject.remove ignores keys that
	 * are absent. Other names are ignored, and number, name and the temporary fields are always
	 * kept.
	 */
	fun prune(attributes: Collection<String>): JSONObject {
		val json = jsonify()
		if (attributes.contains("times")) {
			for (day in listOf("sun_open", "mon_open", "tue_open", "wed_open", "thu_open", "fri_open", "sat_open",
							"sun_close", "mon_close", "tue_close", "wed_close", "thu_close", "fri_close", "sat_close")) {
				json.remove(day)
				json.remove("${day}_use_twilight_scheduling")
				json.remove("${day}_twilight_period")
				json.remove("${day}_twilight_offset")
			}
		}
		if (attributes.contains("favorite_ids"))
			json.remove("favorite_ids")
		if (attributes.contains("output_ids"))
			json.remove("output_ids")
		if (attributes.contains("area_ids"))
			json.remove("area_ids")
		if (attributes.contains("door_ids"))
			json.remove("door_ids")
		return json
	}

	/**
	 * Returns 0 because no file descriptors are written.
	 */
	override fun describeContents(): Int {
		return 0
	}

	override fun writeToParcel(out: Parcel, flags: Int) {
		try {
			// The whole schedule goes into the parcel as one JSON string, which createFromParcel
			// reads back.
			out.writeString(jsonify().toString())
		} catch (e: JSONException) {
			// Don't write anything, should never get here.
		}
	}

	companion object {

		@JvmField
		val CREATOR: Parcelable.Creator<XRSchedule> = object : Parcelable.Creator<XRSchedule> {

			override fun createFromParcel(`in`: Parcel): XRSchedule {
				// A new instance starts with empty lists, so extract does not append to earlier
				// ids.
				val xrSchedule = XRSchedule()
				try {
					val json = JSONObject(`in`.readString())
					// If extract throws partway through, the instance is still returned with
					// whatever fields it had already set.
					xrSchedule.extract(json)
				} catch (e: JSONException) {
					// Don't do anything, there was a serious error.
				}
				return xrSchedule
			}

			// Each slot is filled with a new default schedule rather than left null.
			override fun newArray(size: Int): Array<XRSchedule?> {
				val array =  arrayOfNulls<XRSchedule>(size)
				for (i in 0 until size)
					array[i] = XRSchedule()
				return array
			}
		}
	}

}
