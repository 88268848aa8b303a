package com.ralrevio.virtualkeypad

import android.view.KeyEvent
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.LocationHelper
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.MobileDeviceManager
import com.ralrevio.virtualkeypad.managers.UserManager
import com.ralrevio.virtualkeypad.models.Geofence
import com.ralrevio.virtualkeypad.models.MobileDevice
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import java.util.Comparator

class GeofenceEditActivity : BaseActivity() {
    internal var map: GoogleMap? = null
    internal lateinit var smartArmingSwitch: CompoundButton

    internal var create: Boolean = false
    internal lateinit var geofence: Geofence

    private inner class RenderComparator<T> : Comparator<T> {
        public override fun compare(o1: T, o2: T): Int {
            val d1 = o1 as MobileDevice
            val d2 = o2 as MobileDevice

            val b1 = d1.uuid == MobileDeviceManager.uuid && d1.ownerId == UserManager.user.id
            val b2 = d2.uuid == MobileDeviceManager.uuid && d2.ownerId == UserManager.user.id

            // False sorts before true, so this user's own current device always comes last.
            return compareValues(b1, b2)
        }
    }

    private inner class InitEditorActionListener : TextView.OnEditorActionListener {
        public override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
            uiTryTo { findAddress() }
            // Returning true consumes every editor action, whatever the actionId.
            return true
        }
    }

    private inner class InitEntryFavoriteClickListener : View.OnClickListener {
        public override fun onClick(v: View) {
            DialogHelper.showFavoriteDialog(this@GeofenceEditActivity, R.string.geofences).done { favoriteId ->
                geofence.entryFavoriteId = favoriteId
                renderFavorites()
            }
        }
    }

    private inner class InitExitFavoriteClickListener : View.OnClickListener {
        public override fun onClick(v: View) {
            DialogHelper.showFavoriteDialog(this@GeofenceEditActivity, R.string.geofences).done { favoriteId ->
                geofence.exitFavoriteId = favoriteId
                renderFavorites()
            }
        }
    }

    private inner class InitFindAddressClickListener : View.OnClickListener {
        public override fun onClick(v: View) {
            uiTryTo { findAddress() }
        }
    }

    private inner class InitSaveClickListener : View.OnClickListener {
        public override fun onClick(v: View) {
            uiTryTo { save() }
        }
    }

    private inner class ReadyMapCallback(private val fineLocationEnabled: Boolean,
                                         private val coarseLocationEnabled: Boolean) : OnMapReadyCallback {
        public override fun onMapReady(map: GoogleMap) {
            this@GeofenceEditActivity.map = map

            map.isMyLocationEnabled = this.fineLocationEnabled || this.coarseLocationEnabled
            // Without rotation the visible region stays north-up, so its bounds match the screen.
            map.uiSettings.isRotateGesturesEnabled = false

            val cameraChangeListener = fun(cameraPosition: CameraPosition) {
                val bounds = map.projection.visibleRegion.latLngBounds
                val center = bounds.center

                this@GeofenceEditActivity.geofence.originLatitude = center.latitude
                this@GeofenceEditActivity.geofence.originLongitude = center.longitude
                // The radius is 40% of the side of a square with the view's diagonal, so its
                // diameter spans 80% of that side. A 2828 m diagonal gives a 2000 m side and an
                // 800 m radius.
                this@GeofenceEditActivity.geofence.radius = this@GeofenceEditActivity.getDistance(bounds.northeast,
                        bounds.southwest) / Math.sqrt(2.0) * 0.40

                this@GeofenceEditActivity.renderSize()

                // Zoom out so the geofence radius never drops below 800 m
                if (this@GeofenceEditActivity.geofence.radius < 800) {
                    // Each map zoom level halves the span, so log2(radius / 800) is how many
                    // levels to move. A 400 m radius gives -1, one level out, which doubles the
                    // radius to 800.
                    val zoom = Math.log(this@GeofenceEditActivity.geofence.radius / 800) / Math.log(2.0) +
                            cameraPosition.zoom

                    map.animateCamera(CameraUpdateFactory.zoomTo(zoom.toFloat()))
                }
            }

            // When creating, the geofence follows the camera from the start. The device location
            // then centres the view at zoom 14.
            if (this@GeofenceEditActivity.create) {
                map.setOnCameraChangeListener(GoogleMap.OnCameraChangeListener(cameraChangeListener))

                LocationHelper.requestLocation().done { location ->
                    val latitude = location.latitude
                    val longitude = location.longitude

                    val update = CameraUpdateFactory.newLatLngZoom(LatLng(latitude, longitude), 14f)

                    map.moveCamera(update)
                }
            } else {
                // This listener runs once. Bounds-based camera updates need a laid-out map, so the
                // camera is framed to the saved geofence on the first camera change. Then the
                // listener is replaced by the tracking one.
                map.setOnCameraChangeListener(object : GoogleMap.OnCameraChangeListener {
                    public override fun onCameraChange(cameraPosition: CameraPosition) {
                        val longitude = Math.toRadians(this@GeofenceEditActivity.geofence.originLongitude)
                        val latitude = Math.toRadians(this@GeofenceEditActivity.geofence.originLatitude)

                        // 6.371E6 is the Earth's radius in metres
                        val angularLatitude = Math.asin(this@GeofenceEditActivity.geofence.radius * 1.25 /
                                6.371E6)
                        val angularLongitude = Math.asin(this@GeofenceEditActivity.geofence.radius * 1.25 /
                                (6.371E6 * Math.cos(latitude)))

                        val builder = LatLngBounds.builder().
                                include(LatLng(Math.toDegrees(latitude + angularLatitude),
                                        this@GeofenceEditActivity.geofence.originLongitude)).
                                include(LatLng(Math.toDegrees(latitude - angularLatitude),
                                            this@GeofenceEditActivity.geofence.originLongitude)).
                                include(LatLng(this@GeofenceEditActivity.geofence.originLatitude,
                                            Math.toDegrees(longitude + angularLongitude))).
                                include(LatLng(this@GeofenceEditActivity.geofence.originLatitude,
                                            Math.toDegrees(longitude - angularLongitude)))

                        val update = CameraUpdateFactory.newLatLngBounds(builder.build(), 0)

                        map.moveCamera(update)
                        // The tracking listener is installed only after the move, so the saved
                        // origin and radius are not overwritten by the initial layout.
                        map.setOnCameraChangeListener(GoogleMap.OnCameraChangeListener(cameraChangeListener))
                    }
                })
            }
        }
    }

    private inner class RenderCheckedChangeListener : CompoundButton.OnCheckedChangeListener {
        public override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            uiTryTo {
                if (isChecked && ControlSystemsManager.getUsercode() == null) {
                    if (DialogHelper.confirm(this@GeofenceEditActivity, R.string.smart_arming_prompt, null, R.string.yes,
                                    R.string.no)) {
                        ControlSystemsManager.saveUsercode()
                    } else {
                        // Unchecking fires this listener again with isChecked false, which does
                        // nothing.
                        this@GeofenceEditActivity.smartArmingSwitch.isChecked = false
                    }
                }
            }
        }
    }
}
