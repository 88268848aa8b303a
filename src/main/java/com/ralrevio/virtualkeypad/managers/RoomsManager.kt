/*
 * Keeps a room list loaded from RoomsAPI, plus per-id thumbnail and photo bitmaps, each fetched
 * through a Promissory or Polyssory holder. get() reads the room holder, whose loader calls load()
 * and copies the result into rooms, and refresh() clears that holder before reading it. update,
 * create and delete call the API and then clear the room holder, and delete also clears both
 * bitmap holders. When ControlSystemsManager reports a change, the room and thumbnail holders are
 * cleared and rooms is emptied, but photoPromises is left as it is.
 */
package com.ralrevio.virtualkeypad.managers

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.api.LocalError
import com.ralrevio.virtualkeypad.api.RoomsAPI
import com.ralrevio.virtualkeypad.helpers.APIHelper
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.helpers.BitMapInputStreamHelper
import com.ralrevio.virtualkeypad.helpers.ExifHelper
import com.ralrevio.virtualkeypad.helpers.ImageFileHelper
import com.ralrevio.virtualkeypad.helpers.Polyssory
import com.ralrevio.virtualkeypad.helpers.Promissory
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.models.Room

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import org.json.JSONObject

object RoomsManager {
    var rooms: MutableList<Room> = mutableListOf()

    suspend fun get() = roomsPromise.get()
    suspend fun refresh() = roomsPromise.clear().let { roomsPromise.get() }
    suspend fun uiCreate(room: Room) {
        Logger.log(Logger.Level.ANALYTICS, "Rooms", "Created Room")
        create(room)
    }

    suspend fun update(room: Room): Room {
        val attributes = JSONObject().apply {
            put("id", room.id)
            put("name", room.name)
            put("camera_x_coordinate", room.cameraXCoordinate)
            put("camera_y_coordinate", room.cameraYCoordinate)
        }
        RoomsAPI.update(room.id, attributes).await()
        // Returns the caller's room object rather than a server copy, and clears the holder only
        // after the await succeeds, so a failed call leaves the held list in place.
        return room.also {roomsPromise.clear()}
    }

    suspend fun getThumbnail(id: Int) = thumbPromises.get(id)
    suspend fun getPhoto(id: Int) = photoPromises.get(id)
    suspend fun delete(room: Room) {
        RoomsAPI.delete(room.id).await()
        roomsPromise.clear()
        thumbPromises.clear()
        photoPromises.clear()
    }

    private suspend fun create(room: Room) {
        // The fields are copied into a mutable map so that the encoded photo can be added under
        // room[photo].
        val roomData = room.create().toMutableMap()
        val imageHelper = BitMapInputStreamHelper()
        // The photo is encoded in the background; the room is posted once its bytes are ready
        suspendCoroutine<Unit> { cont ->
            imageHelper.setCallBack { byteArray ->
                roomData["room[photo]"] = APIHelper.makeApiImage(byteArray)
                cont.resume(Unit)
            }
            imageHelper.execute(room.image)
        }
        RoomsAPI.create(roomData).await()
        // Return only after the room cache is cleared, so a get() made right after
        // creation loads the list again and includes the new room.
        roomsPromise.clear()
    }

    var roomsPromise = Promissory {
        // Each load also replaces the public rooms list with a mutable copy of the result.
        load().also { rooms = it.toMutableList() }
    }

    var thumbPromises = Polyssory<Int, Bitmap> { id ->
        val data = RoomsAPI.getThumbnail(id).await().data
        // decodeByteArray returns null for bytes it cannot decode, and that case becomes a
        // LocalError.
        BitmapFactory.decodeByteArray(data, 0, data.count())
            ?: throw LocalError(R.string.failed_to_make_thumbnail)
    }

    var photoPromises = Polyssory<Int, Bitmap> { id ->
        val data = RoomsAPI.getPhoto(id).await().data
        val bmp = BitmapFactory.decodeByteArray(data, 0, data.count())
        // The orientation is read from the raw bytes because a decoded Bitmap carries no EXIF
        // data, and the bitmap is then rotated to match it.
        val imgOrientation = ExifHelper.getOrientation(data)
        ImageFileHelper.getRotatedBitmap(imgOrientation, bmp)
    }

    /**
     * An object's init runs on first access, after the property initializers above it, so all
     * three holders exist by the time the listener can fire.
     */
    init {
        ControlSystemsManager.onChange { _, _ ->
            roomsPromise.clear()
            thumbPromises.clear()
            rooms.clear()
        }
    }

    suspend fun load(): List<Room> {
        val request = RoomsAPI.get()
        val parser = APIParser.responseArrayParser
        return try {
            // Any failure from the await or from parsing is mapped through APIParser.errorFor
            // before it is rethrown.
            parser.parse(request.await(), Room::class.java)
        } catch (e: Exception) {
            throw APIParser.errorFor(e)
        }
    }
}
