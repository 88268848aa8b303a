package com.ralrevio.virtualkeypad

import android.app.ProgressDialog
import com.ralrevio.virtualkeypad.managers.BarrierOperatorManager
import com.ralrevio.virtualkeypad.managers.FavoriteManager
import com.ralrevio.virtualkeypad.managers.LightManager
import com.ralrevio.virtualkeypad.managers.LockManager
import com.ralrevio.virtualkeypad.managers.RoomsManager
import com.ralrevio.virtualkeypad.managers.ThermostatManager
import com.ralrevio.virtualkeypad.managers.VideoManager
import com.ralrevio.virtualkeypad.managers.ZWaveDeviceManager
import com.ralrevio.virtualkeypad.models.Favorite
import com.ralrevio.virtualkeypad.models.HotSpot
import org.jdeferred.DoneCallback

class RoomActivity {
    private suspend fun activateFavorite(favorite: Favorite) {
        FavoriteManager.uiActivate(favorite)
    }

    private fun dismissDialog(dialog: ProgressDialog) {
        dialog.dismiss()
    }

    companion object {
        private suspend fun loadRooms() = RoomsManager.get()

        /**
         * Any exception from fetching nodes is swallowed, so loading goes on without them and this
         * returns Unit instead of the node result.
         */
        private suspend fun loadNodes() =
            try {
                ZWaveDeviceManager.getNodes()
            } catch (ex: Exception) {
                // Node loading failures are ignored
                Unit
            }

        /**
         * Each optional manager is fetched only when it reports itself available; otherwise
         * nothing is loaded for it.
         */
        private suspend fun loadFavorites() {
            if (FavoriteManager.available()) {
                FavoriteManager.get()
            }
        }

        private suspend fun loadBarrierOperators() {
            if (BarrierOperatorManager.available()) {
                BarrierOperatorManager.get()
            }
        }

        private suspend fun loadLights() {
            if (LightManager.available()) {
                LightManager.get()
            }
        }

        private suspend fun loadThermostats() {
            if (ThermostatManager.available()) {
                ThermostatManager.get()
            }
        }

        private suspend fun loadLocks() {
            if (LockManager.available()) {
                LockManager.get()
            }
        }

        private suspend fun loadVideoChannels() {
            if (VideoManager.available()) {
                VideoManager.getChannels()
            }
        }
    }

    inner class HotSpotFavoriteCallback<D>(private val x: Int, private val y: Int) : DoneCallback<Int> {
        override fun onDone(favNumber: Int?) {
            val favorite = FavoriteManager.favorites[favNumber]
            // No hot spot is added when no favorite matches favNumber.
            if (favorite == null) {
                return
            }
            val hs = HotSpot()
            hs.state = HotSpot.STATE.ADDED
            // The stored number comes from the found favorite, not from favNumber.
            hs.itemNumber = favorite.number
            hs.type = "FAVORITE"
            hs.x = x
            hs.y = y
            // Spots is assigned again after the add so the view holds the list with the new spot.
            room.hotSpots.add(hs)
            roomView.spots = room.hotSpots
        }
    }

    inner class HotSpotNodeCallback<D>(private val x: Int, private val y: Int) : DoneCallback<Int> {
        override fun onDone(nodeId: Int?) {
            // A null nodeId throws here through the !! operator, unlike the favorite callback,
            // which returns quietly when no favorite is found.
            val zWaveDevice = ZWaveDeviceManager.getByNumber(nodeId!!)
            if (zWaveDevice == null) {
                return
            }
            val hs = HotSpot()
            hs.state = HotSpot.STATE.ADDED
            hs.itemNumber = zWaveDevice.number
            hs.type = "NODE"
            hs.x = x
            hs.y = y
            room.hotSpots.add(hs)
            roomView.spots = room.hotSpots
        }
    }
}
