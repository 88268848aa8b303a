/*
 * Loads zone statuses for a control system page by page and caches the latest list until
 * ControlSystemsManager reports a change. It can start a server refresh job first. Site-wide
 * statuses are loaded the same way and grouped by panel id.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.ZoneStatusAPI
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.helpers.OPager
import com.ralrevio.virtualkeypad.helpers.Pager
import com.ralrevio.virtualkeypad.models.ZoneStatus
import com.ralrevio.virtualkeypad.models.siteModels.SiteZoneStatus

object ZoneStatusManager {
	/**
	 * Each get call replaces this list, and any system change clears it, so statuses from a
	 * previously selected system are not kept.
	 */
	var zoneStatuses = mutableListOf<ZoneStatus>()

	init {
		ControlSystemsManager.onChange { _, _ ->
			zoneStatuses.clear()
		}
	}

	suspend fun get(controlSystemID : Int = ControlSystemsManager.currentSystem!!.id) : List<ZoneStatus> {
		val statuses = Pager(
			{ page ->
				val response = ZoneStatusAPI.get(controlSystemID, page)
				try {
					APIParser.v2ArrayParser.parse(response.await(), ZoneStatus::class.java)
				} catch (e: Exception) {
					throw APIParser.errorFor(e)
				}
			},
			{
				it.number
			})
			.loadAll()

		zoneStatuses = statuses.toMutableList()
		return statuses
	}

	suspend fun refresh(controlSystemID: Int = ControlSystemsManager.currentSystem!!.id) : List<ZoneStatus> {
		// Waits for the refresh job to finish, so the following get returns the refreshed
		// statuses.
		JobStatusManager.waitOnJob(ZoneStatusAPI.refresh(controlSystemID))
		return get(controlSystemID)
	}

	suspend fun getSite(siteId: Int): Map<Int, List<SiteZoneStatus>> {
		val ret = OPager({ page ->
			val response = ZoneStatusAPI.getSite(
				siteId,
				page
			)
			return@OPager try {
				APIParser.valueArrayParser.parse(response.await(), SiteZoneStatus::class.java)
			} catch (e: Exception) {
				throw APIParser.errorFor(e)
			}
		}).loadAll()

		// Group the site's zone statuses by panel
		val systems = mutableMapOf<Int, MutableList<SiteZoneStatus>>()

		// For example, statuses with panelId 3, 3 and 7 give {3: [a, b], 7: [c]}, keeping their
		// load order within each panel.
		ret.forEach {
			if (!systems.containsKey(it.panelId)) {
				systems[it.panelId] = mutableListOf()
			}

			systems[it.panelId]?.add(it)
		}

		return systems
	}
}
