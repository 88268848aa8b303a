/*
 * Wraps RecordEventApi calls for record events in suspend functions. get parses the response as a
 * list and rethrows any exception as the error APIParser.errorFor builds. create, update and
 * delete pass their request to APIParser.parse. showDoors is a separate check that combines door
 * state with control-system state.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.RecordEventApi
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.models.RecordEvent

object RecordEventManager {

    suspend fun get(): List<RecordEvent> {
        try {
            return APIParser.arrayParser.parse(RecordEventApi.get().await(), RecordEvent::class.java)
        } catch (ex: Exception) {
            throw APIParser.errorFor(ex)
        }
    }

    suspend fun uiCreate(record: RecordEvent) {
        Logger.log(Logger.Level.ANALYTICS, "Actions", "Created Record on Event")
        // create on its own sends the same request without the analytics log.
        create(record)
    }

    suspend fun create(record: RecordEvent) {
        APIParser.parse {
            RecordEventApi.create(record.jsonify())
        }
    }

    suspend fun update(panelId: Int?, record: RecordEvent) {
        APIParser.parse {
            RecordEventApi.update(panelId, record.jsonify())
        }
    }

    suspend fun delete(record: RecordEvent) {
        APIParser.parse {
            RecordEventApi.delete(record.panelId, record.groupId)
        }
    }

    fun showDoors(): Boolean {
        // Each check returns false at once, so doors show only when all four conditions hold.
        if (!DoorManager.available()) return false
        if (DoorManager.doors.isEmpty()) return false
        if (!DoorManager.showRTS()) return false
        if (ControlSystemsManager.currentSystem?.servicesManager?.accessLevel == null) return false
        return true
    }

}
