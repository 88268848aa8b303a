/*
 * Creates or edits a geofence. Panning and zooming a Google map sets the geofence's origin and
 * radius, a list of device switches picks the mobile devices it applies to, and entry/exit
 * favorites plus three switches set its actions. The companion functions preload data behind a
 * progress dialog, then start the activity with a serialized Geofence extra. init reads the
 * extras, wires views and listeners, requests the map asynchronously and renders. The map
 * callback, favorite dialogs and save all change the one shared geofence field. render rebuilds
 * the switches map that onResume and save read, so init must run render before either of them.
 */
package com.ralrevio.virtualkeypad

import android.Manifest
import android.app.ProgressDialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.os.Build
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.LocationHelper
import com.ralrevio.virtualkeypad.helpers.Validator
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.FavoriteManager
import com.ralrevio.virtualkeypad.managers.GeocodingManager
import com.ralrevio.virtualkeypad.managers.GeofencesManager
import com.ralrevio.virtualkeypad.managers.MobileDeviceManager
import com.ralrevio.virtualkeypad.managers.SettingsManager
import com.ralrevio.virtualkeypad.managers.UserManager
import com.ralrevio.virtualkeypad.models.Geofence
import com.ralrevio.virtualkeypad.models.MobileDevice
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapFragment
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

import org.apache.commons.lang3.text.StrSubstitutor
import org.jetbrains.anko.startActivity

class GeofenceEditActivity: ApplicationActivity() {

  companion object {
    /**
     * Shows a progress dialog while load runs, then opens the editor for the given geofence. The
     * dialog is cancelled in finally, so if load throws, the dialog still closes and the activity
     * is never started.
     */
    suspend fun edit(context: Context, geofence: Geofence) {
      val dialog = ProgressDialog(context)
      dialog.show()
      try {
        GeofenceEditActivity.load()
        context.startActivity<GeofenceEditActivity>("geofence" to geofence)
      } finally {
        dialog.cancel()
      }
    }

    /**
     * Passes a fresh Geofence with "create" set to true. init reads that flag to pick the default
     * device switches, the map behaviour and the device check in save.
     */
    suspend fun create(context: Context) {
      val dialog = ProgressDialog(context)
      dialog.show()
      try {
        GeofenceEditActivity.load()
        context.startActivity<GeofenceEditActivity>("geofence" to Geofence(), "create" to true)
      } finally {
        dialog.cancel()
      }
    }

    /**
     * Awaits a location request and then the favorites. An exception from either goes up to edit
     * or create, which then skip startActivity.
     */
    suspend fun load() {
      LocationHelper.requestLocation()
      FavoriteManager.get()
    }
  }

  override var contentViewId = R.layout.dialog_geofence
  /**
   * The single model this screen edits. Map camera changes, favorite dialogs, onResume and save
   * all write into it.
   */
  internal lateinit var geofence: Geofence
  internal lateinit var nameView: EditText
  internal lateinit var saveButton: TextView
  internal lateinit var size: TextView
  internal lateinit var address: TextView
  internal lateinit var mapFragment: MapFragment
  /**
   * Stays null until onMapReady runs, and findAddress returns early while it is null.
   */
  internal var map: GoogleMap? = null
  internal var create = false
  internal var edit = false
  internal lateinit var deviceList: ViewGroup
  /**
   * Maps each device id to its switch and is replaced on every render. save keeps the keys whose
   * switch is checked.
   */
  internal lateinit var switches: MutableMap<Int, Switch>
  internal lateinit var scrollView: ScrollView
  internal lateinit var peephole: ImageView
  internal lateinit var favoriteSwitch: Switch
  internal lateinit var smartArmingSwitch: Switch
  internal lateinit var movementSwitch: Switch
  internal lateinit var enterName: TextView
  internal lateinit var exitName: TextView

  public override fun init() {
    // prevent keyboard opening on start
    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

    // Falls back to a new Geofence when the intent has no extra.
    geofence = intent.extras?.getSerializable("geofence") as Geofence? ?: Geofence()
    create = intent.extras?.getBoolean("create") == true
    edit = intent.extras?.getBoolean("edit") == true

    nameView = findViewById(R.id.name) as EditText
    saveButton = findViewById(R.id.save_button) as TextView
    size = findViewById(R.id.size) as TextView
    address = findViewById(R.id.address) as TextView
    address.setOnEditorActionListener(InitEditorActionListener())
    mapFragment = fragmentManager.findFragmentById(R.id.map) as MapFragment
    // On API 23 and above, location permission is requested only when neither permission is
    // granted. The answer comes back through onRequestPermissionsResult under
    // PERMISSION_LOCATION_CHANGED.
    val coarseLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    val fineLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    if (!coarseLocationPermission && !fineLocationPermission) {
      val permissions = arrayListOf<String>(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        this.requestPermissions(permissions.toTypedArray(), PERMISSION_LOCATION_CHANGED)
      }
    }

    // Runs at once whatever the permission state. The my-location layer depends on the grants seen
    // now, and a later grant calls readyMap again.
    readyMap()

    saveButton.setOnClickListener(InitSaveClickListener())

    findViewById<View>(R.id.back_button)?.setOnClickListener { finish() }
    deviceList = findViewById(R.id.device_list) as ViewGroup
    scrollView = findViewById(R.id.scroll) as ScrollView
    peephole = findViewById(R.id.hole) as ImageView
    peephole.setColorFilter(Colors.get(R.color.highlight_color), PorterDuff.Mode.MULTIPLY)
    // While a finger is down or moving on the peephole overlay, the scroll view is told not to
    // intercept, so drags reach the map instead of scrolling the page. ACTION_UP hands scrolling
    // back. Returning false on down and move leaves the event unconsumed.
    val peepholeTouch = View.OnTouchListener { _, motionEvent ->
      when (motionEvent.action) {
        MotionEvent.ACTION_DOWN -> {
          scrollView.requestDisallowInterceptTouchEvent(true)
          false
        }
        MotionEvent.ACTION_UP -> {
          scrollView.requestDisallowInterceptTouchEvent(false)
          true
        }
        MotionEvent.ACTION_MOVE -> {
          scrollView.requestDisallowInterceptTouchEvent(true)
          false
        }
        else -> true
      }
    }
    peephole.setOnTouchListener(peepholeTouch)

    enterName = findViewById(R.id.enters_name) as TextView
    exitName = findViewById(R.id.exits_name) as TextView
    findViewById<View>(R.id.enters_layout)?.setOnClickListener(InitEntryFavoriteClickListener())
    findViewById<View>(R.id.exits_layout)?.setOnClickListener(InitExitFavoriteClickListener())

    smartArmingSwitch = findViewById(R.id.smart_arming_switch) as Switch
    favoriteSwitch = findViewById(R.id.favorite_switch) as Switch
    movementSwitch = findViewById(R.id.device_movement_switch) as Switch
    findViewById<View>(R.id.search_button)?.setOnClickListener(InitFindAddressClickListener())

    // Order matters: render creates switches before anything reads it, and renderSize and
    // renderFavorites fill the labels from geofence.
    initFields()
    render()
    renderSize()
    renderFavorites()
  }

  /**
   * render resets every switch from geofence, so the three option switches are first copied into
   * geofence and the device switch states are saved and restored afterwards. For example, if
   * device 7 is in mobileDeviceIds but the user unchecked it, render checks it again and the
   * restore loop sets it back to false.
   */
  override fun onResume() {
    super.onResume()
    val checkedDevices = switches.mapValues { it.value.isChecked }
    geofence.armingReminder = smartArmingSwitch.isChecked
    geofence.notifyStrategyTrigger = favoriteSwitch.isChecked
    geofence.notifyDeviceMovement = movementSwitch.isChecked
    render()
    for ((id, checked) in checkedDevices) { switches[id]?.isChecked = checked }
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    // An empty result array, as on an interrupted request, is ignored.
    if (grantResults.isEmpty()) { return }
    when (requestCode) {
      PERMISSION_LOCATION_CHANGED -> {
        // Either fine or coarse location being granted is enough to refresh the map.
        if (grantResults.any { it == PackageManager.PERMISSION_GRANTED }) {
          readyMap()
        }
      }
    }
  }

  private fun initFields() {
    nameView.setText(geofence.name)
  }

  private fun render() {
    val inflater = LayoutInflater.from(this)
    deviceList.removeAllViews()
    val myUUID = MobileDeviceManager.getUuid()
    // RenderComparator ranks this device above the others (true after false), and reversed puts it
    // first in the list.
    val devices = MobileDeviceManager.panelDevices.sortedWith(RenderComparator()).reversed()
    switches = HashMap(devices.size)
    for (device: MobileDevice in devices) {
      // Devices without a uuid get no row and no switch, so save can never select them.
      if (device.uuid == null) { continue }
      val view = inflater.inflate(R.layout.partial_device, deviceList, false)
      (view.findViewById(R.id.name) as TextView).text = device.name

      val currentLabel = view.findViewById(R.id.current_label) as TextView
      // The "current" label needs both the local uuid and the signed-in user as owner.
      val isThisDevice = myUUID == device.uuid && device.ownerId == UserManager.user?.id
      currentLabel.visibility = if (isThisDevice) View.VISIBLE else View.GONE

      val onSwitch = view.findViewById(R.id.on_switch) as Switch
      switches[device.id] = onSwitch
      // A new geofence defaults to only this device. The loop below then checks any ids already in
      // mobileDeviceIds, and ids without a rendered switch are skipped by the safe call.
      if (create) {
        onSwitch.isChecked = isThisDevice
      }
      deviceList.addView(view)
    }
    for (id in geofence.mobileDeviceIds) {
      switches[id]?.isChecked = true
    }

    favoriteSwitch.isChecked = geofence.notifyStrategyTrigger
    movementSwitch.isChecked = geofence.notifyDeviceMovement
    // The listener is detached while the stored value is applied, so rendering does not set off
    // the usercode prompt. It is attached again afterwards.
    smartArmingSwitch.setOnCheckedChangeListener(null)
    smartArmingSwitch.isChecked = geofence.armingReminder
    smartArmingSwitch.setOnCheckedChangeListener(RenderCheckedChangeListener())
  }

  private fun readyMap() {
    val coarseLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    val fineLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    // ReadyMapCallback keeps the permission flags as they were at the time of the request.
    mapFragment.getMapAsync(ReadyMapCallback(fineLocationPermission, coarseLocationPermission))
  }

  fun renderSize() {
    size.text = SettingsManager.distance(geofence.radius)
  }

  fun renderFavorites() {
    // When no favorite is found for the id, the label shows the select prompt instead of a name.
    val entryFavorite = FavoriteManager.favorites[geofence.entryFavoriteId]

    if (entryFavorite != null) {
      enterName.text = entryFavorite.name
    } else {
      enterName.setText(R.string.select_favorite_to_activate)
    }

    val exitFavorite = FavoriteManager.favorites[geofence.exitFavoriteId]

    if (exitFavorite != null) {
      exitName.text = exitFavorite.name
    } else {
      exitName.setText(R.string.select_favorite_to_activate)
    }
  }

  /**
   * Checks run in order: a name must be present, switch states are copied into geofence, some
   * action is required, and at least one device is required only when creating. After that a
   * saving dialog is shown and the geofence is created or updated.
   */
  suspend fun save() {
    val validator = Validator()
    validator.validate(nameView, Validator.present)
    if (!validator.valid()) {
      return
    }
    val switchedDevices = switches.filter { (_, switch) ->
      switch.isChecked
    }
    geofence.mobileDeviceIds = switchedDevices.keys.toIntArray()
    geofence.name = nameView.text.toString()
    geofence.armingReminder = smartArmingSwitch.isChecked
    geofence.notifyStrategyTrigger = favoriteSwitch.isChecked
    geofence.notifyDeviceMovement = movementSwitch.isChecked
    // Example: arming off, movement off, and neither an entry nor an exit favorite gives the
    // no-actions alert. The favorite-trigger switch alone does not count as an action.
    if (!geofence.armingReminder && !geofence.notifyDeviceMovement) {
      if (geofence.entryFavoriteId == null && geofence.exitFavoriteId == null) {
        DialogHelper.alert(this, R.string.error_no_geofence_actions)
        return
      }
    }
    // When editing, a geofence may be saved with no devices selected.
    if (create && geofence.mobileDeviceIds.isEmpty()) {
      DialogHelper.alert(this, R.string.error_no_geofence_devices)
      return
    }

    val dialog = ProgressDialog(this)
    dialog.setTitle(R.string.saving)
    dialog.show()

    // If create or update throws, finish is skipped and the activity stays open with the user's
    // input intact.
    uiTryTo({
      if (create) {
        GeofencesManager.uiCreate(geofence, this)
      } else {
        GeofencesManager.update(geofence, this)
      }
      // Runs only after create or update returns. The progress dialog is dismissed either way.
      finish()
    }, { ProgressDialogDismisser(dialog)() })
  }

  // great-circle (haversine) distance between two points
  fun getDistance(c1: LatLng, c2: LatLng): Double {
    // Worked number: two points one degree of latitude apart on the same meridian come out at
    // about 6371000 × 0.0174533 ≈ 111,195 m.
    val earthRadius = 6371000.0 // meters
    val lat1 = Math.toRadians(c1.latitude)
    val lat2 = Math.toRadians(c2.latitude)
    // The sign of the difference does not matter, because the half-angle sine is squared.
    val dLng = Math.toRadians(c1.longitude - c2.longitude)
    val sindLat = Math.sin((lat2 - lat1) / 2)
    val sindLng = Math.sin(dLng / 2)
    val a = sindLat * sindLat + Math.cos(lat1) * Math.cos(lat2) * sindLng * sindLng
    return 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)) * earthRadius
  }

  /**
   * Geocodes the typed text using the geofence origin as a reference point and moves the camera
   * there at zoom 14. That camera move then updates origin and radius through the camera listener.
   * On failure, the address is put into the ${address} placeholder of the error string.
   */
  suspend fun findAddress() {
    val addressText = address.text.toString()
    try {
      val location = GeocodingManager.lookup(addressText, geofence.originLatitude, geofence.originLongitude)
      // Returning here also skips hiding the keyboard below.
      val map = map ?: return
      val update = CameraUpdateFactory.newLatLngZoom(location, 14.0f)
      map.moveCamera(update)
    } catch (e: Throwable) {
      val message = getString(R.string.error_no_address)
      val variables = hashMapOf<String, String>("address" to addressText)
      val formatted = StrSubstitutor(variables).replace(message)
      DialogHelper.alert(this, formatted)
    }
    val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    manager.hideSoftInputFromWindow(address.windowToken, 0)
  }

  /**
   * Hides the keyboard through nameView's window token before closing, so it does not stay open
   * after the screen is gone.
   */
  override fun finish() {
    val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    manager.hideSoftInputFromWindow(nameView.windowToken, 0)
    super.finish()
  }

    /**
     * compareValues orders false before true, so this user's own device sorts last. render
     * reverses the list to bring it to the top.
     */
    private inner class RenderComparator<T> : Comparator<T> {
        public override fun compare(o1: T, o2: T): Int {
            val d1 = o1 as MobileDevice
            val d2 = o2 as MobileDevice

            val b1 = d1.uuid == MobileDeviceManager.getUuid() && d1.ownerId == UserManager.user.id
            val b2 = d2.uuid == MobileDeviceManager.getUuid() && d2.ownerId == UserManager.user.id

            return compareValues(b1, b2)
        }
    }

    /**
     * Any editor action on the address field starts a lookup, and returning true consumes the
     * action.
     */
    private inner class InitEditorActionListener : TextView.OnEditorActionListener {
        public override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
            uiTryTo { findAddress() }
            return true
        }
    }

    /**
     * The chosen favorite id becomes the geofence's entry action, and both labels are redrawn.
     */
    private inner class InitEntryFavoriteClickListener : View.OnClickListener {
        public override fun onClick(v: View) {
            DialogHelper.showFavoriteDialog(this@GeofenceEditActivity, R.string.geofences).done { favoriteId ->
                geofence.entryFavoriteId = favoriteId
                renderFavorites()
            }
        }
    }

    /**
     * Same as the entry listener, but it sets the exit favorite.
     */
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

    /**
     * Sets up the map once it is ready. A new geofence follows the camera from the first move,
     * while an existing one is first framed around its saved circle.
     */
    private inner class ReadyMapCallback(private val fineLocationEnabled: Boolean,
                                         private val coarseLocationEnabled: Boolean) : OnMapReadyCallback {
        public override fun onMapReady(map: GoogleMap) {
            this@GeofenceEditActivity.map = map

            map.isMyLocationEnabled = this.fineLocationEnabled || this.coarseLocationEnabled
            // Rotation is turned off.
            map.uiSettings.isRotateGesturesEnabled = false

            // Takes the origin from the visible centre. The radius is the NE–SW diagonal divided
            // by √2, which is the side of a square view, times 0.40. Example: a 5657 m diagonal
            // gives a 4000 m side and a 1600 m radius.
            val cameraChangeListener = fun(cameraPosition: CameraPosition) {
                val bounds = map.projection.visibleRegion.latLngBounds
                val center = bounds.center

                this@GeofenceEditActivity.geofence.originLatitude = center.latitude
                this@GeofenceEditActivity.geofence.originLongitude = center.longitude
                this@GeofenceEditActivity.geofence.radius = this@GeofenceEditActivity.getDistance(bounds.northeast,
                        bounds.southwest) / Math.sqrt(2.0) * 0.40

                this@GeofenceEditActivity.renderSize()

                // Zoom out so the geofence radius never drops below 800 m
                if (this@GeofenceEditActivity.geofence.radius < 800) {
                    // Each zoom level halves the span, so adding log2(radius/800) reaches the
                    // limit. Example: radius 400 gives log2(0.5) = −1, zooming out one level and
                    // doubling the radius to about 800.
                    val zoom = Math.log(this@GeofenceEditActivity.geofence.radius / 800) / Math.log(2.0) +
                            cameraPosition.zoom

                    map.animateCamera(CameraUpdateFactory.zoomTo(zoom.toFloat()))
                }
            }

            // When creating, the geofence follows the camera right away, and the camera jumps to
            // the current location at zoom 14.
            if (this@GeofenceEditActivity.create) {
                map.setOnCameraChangeListener(GeofenceEditActivityCameraChangeListener(cameraChangeListener))

                LocationHelper.requestLocation().done { location ->
                    val latitude = location.latitude
                    val longitude = location.longitude

                    val update = CameraUpdateFactory.newLatLngZoom(LatLng(latitude, longitude), 14f)

                    map.moveCamera(update)
                }
            } else {
                // When editing, the first camera change frames the saved circle instead of
                // overwriting the geofence from the default view. After that, the shared listener
                // takes over.
                map.setOnCameraChangeListener(object : GoogleMap.OnCameraChangeListener {
                    public override fun onCameraChange(cameraPosition: CameraPosition) {
                        val longitude = Math.toRadians(this@GeofenceEditActivity.geofence.originLongitude)
                        val latitude = Math.toRadians(this@GeofenceEditActivity.geofence.originLatitude)

                        // 6.371E6 is the Earth's radius in metres
                        val angularLatitude = Math.asin(this@GeofenceEditActivity.geofence.radius * 1.25 /
                                6.371E6)
                        // Longitude degrees shrink by cos(latitude), so the same distance covers a
                        // wider angle. At 60° it is twice the latitude offset. Example: radius
                        // 1000 m gives 1250/6.371e6 ≈ 1.962e-4 rad ≈ 0.0112° of latitude.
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

                        // The bounds are fitted with no padding, so the four edge points lie at
                        // the view's edges.
                        val update = CameraUpdateFactory.newLatLngBounds(builder.build(), 0)

                        map.moveCamera(update)
                        map.setOnCameraChangeListener(GeofenceEditActivityCameraChangeListener(cameraChangeListener))
                    }
                })
            }
        }
    }

    /**
     * Turning smart arming on when no usercode is stored asks for confirmation. Yes saves the
     * usercode, and No sets the switch back off. That fires this listener again with isChecked
     * false, which does nothing.
     */
    private inner class RenderCheckedChangeListener : CompoundButton.OnCheckedChangeListener {
        public override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            uiTryTo {
                if (isChecked && ControlSystemsManager.getUsercode() == null) {
                    if (DialogHelper.confirm(this@GeofenceEditActivity, R.string.smart_arming_prompt, null, R.string.yes,
                                    R.string.no)) {
                        ControlSystemsManager.saveUsercode()
                    } else {
                        this@GeofenceEditActivity.smartArmingSwitch.isChecked = false
                    }
                }
            }
        }
    }
}
