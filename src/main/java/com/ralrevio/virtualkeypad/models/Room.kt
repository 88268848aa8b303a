/*
 * Holds a room with its hotspots and optional camera placement, filled from server JSON by extract
 * and turned into flat form fields by create for sending back.
 */
package com.ralrevio.virtualkeypad.models

import android.graphics.Bitmap
import com.ralrevio.virtualkeypad.models.video_models.VideoChannel
import org.json.JSONArray
import org.json.JSONObject

class Room : Model() {
    var id: Int = 0
    var name: String = ""
    var image: Bitmap? = null
    var isNew = true
    var cameraId: Int? = null
    var cameraXCoordinate: Int? = null
    var cameraYCoordinate: Int? = null
    var hotSpots: MutableList<HotSpot> = arrayListOf()

    override fun extract(json: JSONObject) {
        super.extract(json)

        // A room read from JSON is no longer new; rooms built locally keep the default true.
        isNew = false
        id = json.getInt("id")
        name = json.getString("name")
        val videoChannel = json.optJSONObject("video_channel")
        if (videoChannel != null) {
            cameraId = VideoChannel(videoChannel).id
        }
        // -1 marks a missing coordinate and becomes null, so a stored value of -1 also reads as
        // absent.
        cameraXCoordinate = json.optInt("camera_x_coordinate", -1).takeIf { it != -1 }
        cameraYCoordinate = json.optInt("camera_y_coordinate", -1).takeIf { it != -1 }

        val hotspotsArray: JSONArray = json.getJSONArray("hotspots")

        for (i in 0 until hotspotsArray.length()) {
            val hotSpotObject: JSONObject = hotspotsArray.getJSONObject(i)
            val hotSpot = HotSpot()
            hotSpot.extract(hotSpotObject)
            hotSpots.add(hotSpot)
        }

    }

    fun create(): Map<String, Any> {
        val dict = HashMap<String, String>()

        // Keys use bracketed nested form names, with each hotspot indexed by its list position:
        // the second hotspot's x goes under room[hotspots_attributes][1][x].
        dict["room[name]"] = name

        for (i in hotSpots.indices) {
            val spot: HotSpot = hotSpots[i]
            dict["room[hotspots_attributes][$i][x]"] = spot.x.toString()
            dict["room[hotspots_attributes][$i][y]"] = spot.y.toString()
            dict["room[hotspots_attributes][$i][item_type]"] = spot.type
            dict["room[hotspots_attributes][$i][item_number]"] = spot.itemNumber.toString()
        }

        // Camera fields are sent only when a camera is set, and its coordinates only when both are
        // present.
        cameraId?.let {
            dict["room[video_channel_id]"] = it.toString()
            val xCoordinate = cameraXCoordinate
            val yCoordinate = cameraYCoordinate
            if (xCoordinate != null && yCoordinate != null) {
                dict["room[camera_x_coordinate]"] = xCoordinate.toString()
                dict["room[camera_y_coordinate]"] = yCoordinate.toString()
            }
        }
        return dict
    }

    fun setCameraCoords(pan: Int?, tilt: Int?) {
        // A pair with either value null is ignored, leaving both earlier coordinates unchanged.
        if (pan != null && tilt != null) {
            cameraXCoordinate = pan
            cameraYCoordinate = tilt
        }
    }
}
