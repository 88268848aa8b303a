/*
 * Caches the area list in a Promissory whose loader pages through the areas API, keyed by area
 * number. An empty first result starts a refresh job, waits for it, then reloads once. refresh and
 * update also wait on jobs, and update clears the cache. A control-system change wipes both the
 * cache and the areas field.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.AreasAPI
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.helpers.IPromissory
import com.ralrevio.virtualkeypad.helpers.Pager
import com.ralrevio.virtualkeypad.helpers.Promissory
import com.ralrevio.virtualkeypad.models.Area
import org.json.JSONObject

object AreasManager : IPromissory<List<Area>> {
  private val promissory = Promissory { load() }
  var areas: List<Area> = mutableListOf()

  init {
    // Resetting both the promissory and the areas field keeps areas from the previous control
    // system from being returned.
    ControlSystemsManager.onChange { _, _ ->
      clear()
      areas = emptyList()
    }
  }

  suspend fun load(): List<Area> {
    val loader = Pager({ page ->
      try {
        APIParser.v2ArrayParser.parse(AreasAPI.get(page).await(), Area::class.java)
      } catch (e: Exception) {
        throw APIParser.errorFor(e)
      }
    }) { it.number }

    val areas = loader.loadAll()
    if (areas.isNotEmpty()) {
      return areas.also { this.areas = it }
    }

    // No areas returned: trigger a refresh job, wait for it, then reload.
    JobStatusManager.waitOnJob(AreasAPI.refresh())
    // Reset the same pager before the second loadAll.
    loader.clear()

    return loader.loadAll().also { this.areas = it }
  }

  suspend fun refresh(): List<Area> {
    JobStatusManager.waitOnJob(AreasAPI.refresh())
    return get(true)
  }

  suspend fun update(area: Area): Area {
    val payload = JSONObject()
    payload.put("area_information", area.jsonify())

    JobStatusManager.waitOnJob(AreasAPI.update(area.number, payload))
    // Returns the caller's area unchanged, not a reloaded copy.
    return area.also { clear() }
  }

  /**
   * Mutates matching in-memory areas only; no API call is made.
   */
  fun updateAutoArm(number: Int, autoArm: Boolean) {
    areas
      .filter { it.number == number }
      .forEach { it.autoArm = autoArm }
  }

  fun updateAutoDisarm(number: Int, autosdisarm: Boolean) {
    areas
      .filter { it.number == number }
      .forEach { it.autoDisrm = autosdisarm }
  }

  override fun clear() {
    promissory.clear()
  }

  override suspend fun get() = promissory.get()
  override suspend fun get(force: Boolean) = promissory.get(force)
}
