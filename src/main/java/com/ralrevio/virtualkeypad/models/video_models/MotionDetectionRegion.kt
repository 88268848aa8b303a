/*
 * MotionDetectionRegion models a rectangular motion-detection area with day and night settings.
 * The area is kept both as corner Coordinates and as an Android Rect. Loading from JSON builds the
 * Rect from the bounds of the coordinates, and jsonify copies the Rect back into the coordinates
 * before writing them. The state field decides the output: a deleted region is sent only as its id
 * with a destroy flag.
 */
package com.ralrevio.virtualkeypad.models.video_models

import android.graphics.Rect

import com.ralrevio.virtualkeypad.models.Coordinate
import com.ralrevio.virtualkeypad.models.Model

import org.json.JSONArray
import org.json.JSONObject

class MotionDetectionRegion() : Model() {
    var id: Int? = null
    var coordinates: Array<Coordinate>? = null
    /**
     * New regions start as ADDED, and extract marks loaded regions as NOP.
     */
    var state = State.ADDED
    var daySensitivityLevel = 0
    var nightSensitivityLevel = 0
    var dayObjectSize = 0
    var nightObjectSize = 0
    /**
     * The Rect is derived state, so its backing field is left out of Java serialization.
     */
    @Transient
    var rect: Rect? = null

    constructor(`object`: JSONObject) : this() {
        extract(`object`)
    }

    override fun extract(`object`: JSONObject) {
        // Any region read from JSON is treated as unchanged.
        state = State.NOP
        super.extract(`object`)
        id = `object`.getInt("id")
        daySensitivityLevel = `object`.getInt("day_sensitivity_level")
        nightSensitivityLevel = `object`.getInt("night_sensitivity_level")
        dayObjectSize = `object`.getInt("day_object_size")
        nightObjectSize = `object`.getInt("night_object_size")

        val pts = `object`.getJSONArray("coordinates")
        coordinates =
            Array(pts.length()) {
                Coordinate(pts.getJSONObject(it))
            }

        updateRect()
    }


    override fun jsonify(): JSONObject {
        val json = super.jsonify()
        if (state == State.DELETED) {
            json.put("id", id)
            json.put("_destroy", true)
            return json
        }
        // Unsaved regions have no id, so the key is left out.
        if (id != null) json.put("id", id)
        json.put("day_sensitivity_level", daySensitivityLevel)
        json.put("night_sensitivity_level", nightSensitivityLevel)
        json.put("day_object_size", dayObjectSize)
        json.put("night_object_size", nightObjectSize)
        // Sync the coordinates with the rect.
        updateCoordinates()

        // Serialize the coordinates.
        val coordinates = JSONArray()
        for (i in 0 until this.coordinates!!.size) {
            coordinates.put(this.coordinates!![i].jsonify())
        }
        json.put("coordinates_attributes", coordinates)
        return json
    }

    /**
     * Each bound folds over the points. For (10,20), (50,20), (50,80) and (10,80), left is 10,
     * right is 50, top is 20 and bottom is 80. An empty array yields the fold's starting value.
     */
    fun left(): Int = coordinates!!.fold(Int.MAX_VALUE) { acc: Int, coord: Coordinate -> Math.min(coord.x, acc) }
    fun right(): Int = coordinates!!.fold(Int.MIN_VALUE) { acc: Int, coord: Coordinate -> Math.max(coord.x, acc) }
    fun top(): Int = coordinates!!.fold(Int.MAX_VALUE) { acc: Int, coord: Coordinate -> Math.min(coord.y, acc) }
    fun bottom(): Int = coordinates!!.fold(Int.MIN_VALUE) { acc: Int, coord: Coordinate -> Math.max(coord.y, acc) }
    fun updateRect() {
        rect = Rect(left(), top(), right(), bottom())
    }

    fun updateCoordinates() {
        val rect = this.rect ?: return
        if (coordinates == null) {
            // When no points are loaded, four corners are created to receive the Rect.
            coordinates = Array(4, { Coordinate() })
        }
        val c = coordinates!!
        // The corner order is 0 top-right, 1 top-left, 2 bottom-left and 3 bottom-right.
        c[1].x = rect.left
        c[2].x = rect.left
        c[0].x = rect.right
        c[3].x = rect.right
        c[0].y = rect.top
        c[1].y = rect.top
        c[2].y = rect.bottom
        c[3].y = rect.bottom
    }

    enum class State {
        DELETED,
        ADDED,
        NOP
    }
}
