/*
 * Fetches job types and job group types from the API, then keeps each parsed list in a promise and
 * in a map keyed by type. Callers await types() or groups(), and each promise block fetches,
 * parses and sets its map as a side effect. The lateinit maps can be read only after the matching
 * promise has succeeded.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.JobScheduleTypesAPI
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.helpers.Promissory
import com.ralrevio.virtualkeypad.models.JobGroupType
import com.ralrevio.virtualkeypad.models.JobType

object JobScheduleTypesManager {
    var jobTypesPromise = Promissory{
        val arrayParser = APIParser.arrayParser
        val list = try {
            val json = JobScheduleTypesAPI.getJobTypes().await()
            arrayParser.parse(json, JobType::class.java)
        } catch (e: Exception) {
            // Network or parse failures come out as the parser's mapped error, and jobTypes stays
            // unset.
            throw APIParser.errorFor(e)
        }
        jobTypes = list.associateBy(JobType::type)
        list
    }

    lateinit var jobTypes : Map<String, JobType>
    var jobGroupsPromise = Promissory{
        val arrayParser = APIParser.arrayParser
        val list = try {
            val json = JobScheduleTypesAPI.getGroupTypes().await()
            arrayParser.parse(json, JobGroupType::class.java)
        } catch (e: Exception) {
            throw APIParser.errorFor(e)
        }
        // When two entries share a type key, associateBy keeps the last one.
        jobGroups = list.associateBy(JobGroupType::type)
        list
    }

    lateinit var jobGroups : Map<String, JobGroupType>

    suspend fun groups() = jobGroupsPromise.get()
    suspend fun types() = jobTypesPromise.get()

    init{
        // Cached types belong to the previous session; reload them after a login
        LoginManager.onLogin { _ ->
            jobTypesPromise.clear()
            jobGroupsPromise.clear()
        }
    }
}
