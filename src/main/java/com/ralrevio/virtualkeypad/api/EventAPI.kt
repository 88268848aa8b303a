/*
 * Builds OData requests for the event histories of panels and sites. Each companion function
 * assembles a path and a map of $orderby, $skip, $top and $filter options, then hands them to the
 * inherited get. Three paging styles exist: offset paging with $skip, loading events older than a
 * date in descending order, and loading events newer than a date in ascending order. The site
 * variants can narrow results by panel ids and door numbers, combined into one $filter expression.
 * The two client event lookups filter on a single id and call get without the extra host string
 * the other functions pass.
 */
package com.ralrevio.virtualkeypad.api

import kotlinx.coroutines.Deferred

class EventAPI: ODataAPI() {
    companion object {
        /**
         * Offset paging: with pageSize 20 and toSkip 40 the request returns the third page of 20,
         * newest first.
         */
        suspend fun get(id: Int, toSkip: Int, pageSize: Int): Deferred<APIResponse> {
            val url = "/api/v1/panels($id)/event_histories"
            val params: HashMap<String, Any?> = hashMapOf(
                "\$orderby" to "event_at desc",
                "\$skip" to toSkip.toString(),
                "\$top" to pageSize.toString()
            )


            return get(url, params, "https://odata.example")
        }
        /**
         * Cursor paging backwards: the caller passes the event_at of the oldest event it holds,
         * and the result holds up to pageSize strictly older events, newest first. The date is
         * inserted into the filter text unchanged.
         */
        suspend fun getOldEvents(id: Int, oldestDate: String, pageSize: Int): Deferred<APIResponse> {
            val url = "/api/v1/panels($id)/event_histories"
            val params: HashMap<String, Any?> = hashMapOf(
                "\$orderby" to "event_at desc",
                "\$filter" to "event_at lt $oldestDate",
                "\$top" to pageSize.toString()
            )

            return get(url, params, "https://odata.example")
        }
        /**
         * Sorting ascending with $top returns the pageSize events just after newestDate rather
         * than the newest ones overall, so no gap opens between what the caller holds and what
         * arrives. The caller receives them oldest first.
         */
        suspend fun getNewEvents(id: Int, newestDate: String, pageSize: Int): Deferred<APIResponse> {
            val url = "/api/v1/panels($id)/event_histories"
            val params: HashMap<String, Any?> = hashMapOf(
                "\$orderby" to "event_at asc",
                "\$filter" to "event_at gt $newestDate",
                "\$top" to pageSize.toString()
            )


            return get(url, params, "https://odata.example")
        }
        /**
         * Looks up the client events whose data_bigint equals eventId, with no ordering or page
         * size.
         */
        suspend fun getClientEvent(panelId: Int, eventId: Long): Deferred<APIResponse> {
            val params: HashMap<String, Any?> = hashMapOf()
            val url = "/api/v1/panels($panelId)/vk.GetScapiClientEvents()"
            params["\$filter"] = "data_bigint eq $eventId"

            // Unlike the history calls, no host string is passed here.
            return get(url, params)
        }

        /**
         * Offset paging over a whole site, optionally narrowed to some panels and some door
         * numbers.
         */
        suspend fun getSite(
            id: Int,
            toSkip: Int,
            pageSize: Int,
            panelIds: List<Int>?,
            siteDoorNumbers: List<Int>?
        ): Deferred<APIResponse> {
            val url = "/api/v1/sites($id)/vk.GetX1EventHistories()"
            val params: HashMap<String, Any?> = hashMapOf(
                "\$orderby" to "event_at desc",
                "\$skip" to toSkip.toString(),
                "\$top" to pageSize.toString()
            )

            // Each list becomes an "or" group; the groups are joined with "and"
            val filterList =  ArrayList<String>()
            // A null or empty list adds no group, so it does not narrow the results.
            if (panelIds.isNullOrEmpty().not()) {
                filterList.add(panelIds!!.joinToString (" or ", transform = {"panel_id eq $it"}))
            }
            if (siteDoorNumbers.isNullOrEmpty().not()) {
                filterList.add(siteDoorNumbers!!.joinToString (" or ", transform = {"site_door_number eq $it"}))
            }
            // With no groups, firstOrNull gives null and no $filter is sent. With one group it is
            // used as is. For example, panelIds [3] and siteDoorNumbers [7] give "(panel_id eq 3)
            // and (site_door_number eq 7)".
            val filterString = if (filterList.count() > 1) filterList.joinToString (" and ", transform = { "($it)" }) else filterList.firstOrNull()
            filterString?.let {
                params["\$filter"] = it
            }

            return get(url, params, "https://odata.example")
        }
        suspend fun getOldSiteEvents(
            id: Int,
            oldestDate: String,
            pageSize: Int,
            panelIds: List<Int>?,
            siteDoorNumbers: List<Int>?
        ): Deferred<APIResponse> {
            // Same endpoint and optional filters as getSite, but paged backwards by date instead
            // of by offset.
            val url = "/api/v1/sites($id)/vk.GetX1EventHistories()"
            val params: HashMap<String, Any?> = hashMapOf(
                "\$orderby" to "event_at desc",
                "\$top" to pageSize.toString()
            )

            val filterList =  ArrayList<String>()
            // The date condition is always present, so $filter is always sent. With only the date
            // it is sent unwrapped; oldestDate D with panelIds [3] gives "(event_at lt D) and
            // (panel_id eq 3)".
            filterList.add("event_at lt $oldestDate")
            if (panelIds.isNullOrEmpty().not()) {
                filterList.add(panelIds!!.joinToString (" or ", transform = {"panel_id eq $it"}))
            }
            if (siteDoorNumbers.isNullOrEmpty().not()) {
                filterList.add(siteDoorNumbers!!.joinToString (" or ", transform = {"site_door_number eq $it"}))
            }
            val filterString = if (filterList.count() > 1) filterList.joinToString (" and ", transform = { "($it)" }) else filterList.firstOrNull()
            filterString?.let {
                params["\$filter"] = it
            }
            return get(url, params, "https://odata.example")
        }
        suspend fun getNewSiteEvents(
            id: Int,
            newestDate: String,
            pageSize: Int,
            panelIds: List<Int>?,
            siteDoorNumbers: List<Int>?
        ): Deferred<APIResponse> {
            // Forward date paging for a site, ascending for the same reason as getNewEvents.
            val url = "/api/v1/sites($id)/vk.GetX1EventHistories()"
            val params: HashMap<String, Any?> = hashMapOf(
                "\$orderby" to "event_at asc",
                "\$top" to pageSize.toString()
            )

            val filterList =  ArrayList<String>()
            // The date condition comes first, so the list is never empty and $filter is always
            // set.
            filterList.add("event_at gt $newestDate")
            if (panelIds.isNullOrEmpty().not()) {
                filterList.add(panelIds!!.joinToString (" or ", transform = {"panel_id eq $it"}))
            }
            if (siteDoorNumbers.isNullOrEmpty().not()) {
                filterList.add(siteDoorNumbers!!.joinToString (" or ", transform = {"site_door_number eq $it"}))
            }
            val filterString = if (filterList.count() > 1) filterList.joinToString (" and ", transform = { "($it)" }) else filterList.firstOrNull()
            filterString?.let {
                params["\$filter"] = it
            }

            return get(url, params, "https://odata.example")
        }

        /**
         * Site counterpart of getClientEvent: same data_bigint filter on the site path, also
         * without the host string.
         */
        suspend fun getSiteClientEvent(siteId: Int, eventId: Long): Deferred<APIResponse> {
            val params: HashMap<String, Any?> = hashMapOf()
            val url = "/api/v1/sites($siteId)/vk.GetScapiClientEvents()"
            params["\$filter"] = "data_bigint eq $eventId"

            return get(url, params)
        }
    }
}
