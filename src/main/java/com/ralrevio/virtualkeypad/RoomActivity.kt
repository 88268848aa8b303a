/*
 * Shows, creates or edits a room as a picture or live camera view with tappable hot spots that
 * link to favorites or Z-Wave devices. init reads the mode and room from the intent extras, wires
 * the buttons, and then either takes the camera path or loads a photo into setUpImage, which also
 * attaches click handlers that depend on the mode. In SHOW mode tapping a spot activates its item.
 * Otherwise background taps add spots through selection dialogs and done-callbacks, and spot taps
 * delete them, with each change recorded in the spot's state for saveHotspots. The companion
 * launchers preload favorites, devices and video channels in parallel behind a progress dialog
 * before starting the activity.
 */
package com.ralrevio.virtualkeypad

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.DisplayMetrics
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView

import com.ralrevio.virtualkeypad.controllers.video_controllers.CameraRoomViewController
import com.ralrevio.virtualkeypad.controllers.video_controllers.CameraSliderController
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.ImageFileHelper
import com.ralrevio.virtualkeypad.helpers.Validator
import com.ralrevio.virtualkeypad.helpers.ZWaveDialogs
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.managers.ApplianceManager
import com.ralrevio.virtualkeypad.managers.BarrierOperatorManager
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.FavoriteManager
import com.ralrevio.virtualkeypad.managers.LightManager
import com.ralrevio.virtualkeypad.managers.LockManager
import com.ralrevio.virtualkeypad.managers.RoomsManager
import com.ralrevio.virtualkeypad.managers.SpinnerManager
import com.ralrevio.virtualkeypad.managers.spin
import com.ralrevio.virtualkeypad.managers.ThermostatManager
import com.ralrevio.virtualkeypad.managers.VideoManager
import com.ralrevio.virtualkeypad.managers.ZWaveDeviceManager
import com.ralrevio.virtualkeypad.models.Favorite
import com.ralrevio.virtualkeypad.models.HotSpot
import com.ralrevio.virtualkeypad.models.Room
import com.ralrevio.virtualkeypad.models.video_models.VideoChannel
import com.ralrevio.virtualkeypad.views.RoomView
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import org.jdeferred.DoneCallback

import org.jetbrains.anko.startActivity

class RoomActivity : ApplicationActivity() {

    /**
     * The mode decides whether the name field and save button are visible (hidden only in SHOW)
     * and which click handlers setUpImage and startCamera attach.
     */
    enum class Mode{
        CREATE,
        SHOW,
        EDIT
    }

    override var contentViewId: Int = R.layout.activity_show_room

    /**
     * Set by startCamera from room.cameraId and stays null when that path is not taken, so the
     * null-safe calls in onPause and onResume do nothing.
     */
    var camera: VideoChannel? = null
    internal lateinit var mode: Mode
    internal lateinit var room: Room
    internal lateinit var nameField: EditText
    internal lateinit var roomView: RoomView
    internal lateinit var saveButton: TextView
    internal lateinit var frame: AspectRatioFrameLayout
    override var lockScreen: Boolean = false
    /**
     * Intrinsic size of the drawable last passed to setUpImage; both stay 0 until an image is set.
     */
    var roomWidth: Float = 0f
    var roomHeight: Float = 0f
    internal var adjustingCamera = false
    /**
     * Holds only the thermostat dialog opened from activateHotSpot, so that onConfigurationChanged
     * can dismiss it.
     */
    internal var dialog: Dialog? = null
    internal var cameraSliderController: CameraSliderController? = null
    internal var cameraViewController: CameraRoomViewController? = null

    override fun init() {
        // Missing extras fall back to CREATE and a new empty Room, so a launch without extras
        // behaves as room creation.
        mode = intent.extras?.get("mode") as Mode? ?: Mode.CREATE
        room = intent.extras?.getSerializable("room") as Room? ?: Room()
        nameField = findViewById<View>(R.id.name_field) as EditText
        if(mode != Mode.SHOW){
            nameField.setText(room.name)
            nameField.visibility = View.VISIBLE
        }
        findViewById<View>(R.id.back_button)!!.setOnClickListener { finish() }
        saveButton = findViewById<View>(R.id.save_button) as TextView
        saveButton.visibility = if(mode == Mode.SHOW) View.GONE else View.VISIBLE
        saveButton.setOnClickListener { save() }
        roomView = findViewById<View>(R.id.image) as RoomView
        roomView.setSpots(room.hotSpots)
        frame = findViewById<View>(R.id.frame) as AspectRatioFrameLayout
        // The camera path needs both a cameraId and video enabled on the current system; a null
        // system or services manager counts as disabled because of the == true test.
        if(room.cameraId != null && ControlSystemsManager.currentSystem?.servicesManager?.videoEnabled == true){
            uiTryTo { startCamera() }
        }
        else {
            // The spinner stays on the room view until setUpImage calls unspin.
            SpinnerManager.spin(roomView)
            if (mode == Mode.CREATE){
                val fileUri = intent?.extras?.getParcelable<Uri>("fileUri")
                val metrics = DisplayMetrics()
                windowManager.defaultDisplay.getMetrics(metrics)
                // In CREATE the picture comes from the fileUri extra, and the screen's display
                // metrics are passed to the loader together with it.
                setUpImage(ImageFileHelper.load(fileUri, contentResolver, metrics))
            }
            else {
                uiTryTo {
                    try {
                        // Existing rooms fetch their stored photo by id; any failure is logged and
                        // the activity closes instead of showing a room without a picture.
                        val photo = RoomsManager.getPhoto(room.id)
                        setUpImage(photo)
                    } catch (e: Exception) {
                        Logger.log(Logger.Level.ERROR, "RoomActivity", "Error loading photograph", e)
                        finish()
                    }
                }
            }
        }
        if(mode == Mode.CREATE){
            uiTryTo { DialogHelper.alert(this@RoomActivity, R.string.hotspot_prompt) }
        }

    }

    private suspend fun startCamera() {
        // If the room has no cameraId or VideoManager finds no channel, this returns before any
        // controller is created.
        val cameraId = room.cameraId ?: return
        camera = VideoManager.getChannel(cameraId)
        if (camera == null) return
        cameraViewController = CameraRoomViewController(roomView, camera!!)

        val panBar = findViewById<View>(R.id.pan_bar) as SeekBar
        val tiltBar = findViewById<View>(R.id.tilt_bar) as SeekBar
        val controls = findViewById<View>(R.id.room_root) as View
        cameraSliderController = CameraSliderController(this, controls, panBar, tiltBar, camera!!)

        roomView.spin()

         // In CREATE no stored photo is loaded, so the add and delete handlers are attached here;
         // in other modes setUpImage attaches the handlers for the mode after the photo loads.
         if (mode == Mode.CREATE){
            roomView.setBackgroundClickListener { x, y -> addHotSpot(x, y) }
            roomView.setSpotClickListener { spot -> deleteHotSpot(spot) }
        }
        else {
            try {
                val photo = RoomsManager.getPhoto(room.id)
                setUpImage(photo)
            } catch (e: Exception) {
                Logger.log(Logger.Level.ERROR, "RoomActivity", "Error loading photograph", e)
                finish()
            }
        }
        // Playback starts only after the image step, and a CameraModeListener bound to this
        // activity receives mode changes from the view controller.
        cameraViewController?.play(camera?.streamUrl)
        cameraViewController?.onModeChanged(CameraModeListener(this))
    }

    override fun onConfigurationChanged(configuration: Configuration) {
        super.onConfigurationChanged(configuration)
        // Dismisses the thermostat dialog kept in the dialog field when the configuration changes,
        // for example on rotation.
        dialog?.dismiss()
    }

    fun save() {
        val validator = Validator()
        // Only the name field is validated; if it is empty nothing is saved and the activity stays
        // open.
        validator.validate(nameField, Validator.present)

        if (!validator.valid()) {
            return
        }
        uiTryTo { saveRoom() }
    }

    // Builds the tasks that persist hot spots added or deleted since the room was loaded
    fun saveHotspots(roomId: Int, spots: Collection<HotSpot>): MutableList<suspend () -> Unit> {
        // The lambdas are only collected here and run later by the caller, each capturing roomId
        // and its spot. For spots [a ADDED, b DELETED, c unchanged] the list holds two tasks:
        // makeHotSpot(a) and deleteHotSpotFromRoom(b).
        val roomHotspotTasks = ArrayList<suspend () -> Unit>()
        for (spot in spots) {
            when (spot.state) {
                HotSpot.STATE.ADDED -> roomHotspotTasks.add { roomId.makeHotSpot(spot) }
                HotSpot.STATE.DELETED -> roomHotspotTasks.add { roomId.deleteHotSpotFromRoom(spot) }
                else -> { }
            }
        }
        return roomHotspotTasks
    }

    fun setUpImage(b: Bitmap?) {
        // room.image keeps the raw bitmap, which may be null, while the view always gets a
        // drawable, the placeholder when b is null.
        room.image = b
        val drawable = if (b != null) BitmapDrawable(resources, b) else resources.getDrawable(R.drawable.unable_to_load_image)
        setUpImage(drawable)
    }

    fun setUpImage(drawable: Drawable?) {
        val d = drawable ?: resources.getDrawable(R.drawable.unable_to_load_image)
        roomView.image = d
        SpinnerManager.unspin(roomView)

        roomWidth = d.intrinsicWidth.toFloat()
        roomHeight = d.intrinsicHeight.toFloat()
        // The frame takes the picture's shape; a 1600x1200 image gives 1600/1200 = 1.333, a 4:3
        // frame.
        val ratio = roomWidth / roomHeight

        frame.setAspectRatio(ratio)
        // Each call replaces the click handlers, so the last image set decides the tap behaviour
        // for the current mode.
        if (mode == Mode.SHOW) {
            roomView.setSpotClickListener { spot -> activateHotSpot(spot) }

        } else {

            roomView.setBackgroundClickListener { x, y -> addHotSpot(x, y) }

            roomView.setSpotClickListener { spot -> deleteHotSpot(spot)}

        }
    }

    suspend fun deleteHotSpot(spot: HotSpot) {
        var name = ""
        // A spot typed "FAVORITE" is looked up among favorites and any other type among Z-Wave
        // devices; when nothing matches, an empty name is shown in the confirmation.
        if (spot.type == "FAVORITE") {
            name = FavoriteManager.findByNumber(spot.itemNumber)?.name ?: ""
        } else {
            name = ZWaveDeviceManager.getByNumber(spot.itemNumber)?.name ?: ""
        }

        val confirmed = DialogHelper.confirm(this, R.string.delete_hotspot, name)

        if(!confirmed) return
        // In CREATE nothing has been persisted yet, so the spot is simply removed from the list.
        if(mode == Mode.CREATE){
            room.hotSpots.remove(spot)
            roomView.setSpots(room.hotSpots)
        }
        else{
            // In EDIT a spot added during this session is dropped, while one that was already
            // saved is kept and marked DELETED so that saveHotspots emits its delete task.
            if(spot.state == HotSpot.STATE.ADDED) {
                room.hotSpots.remove(spot)
            } else {
                spot.state= HotSpot.STATE.DELETED
            }
            roomView.setSpots(room.hotSpots)
        }
    }

    suspend fun addHotSpot(x: Int, y: Int){
        // The result is the index of the chosen option: 0 opens the favorite picker and 1 the
        // device picker; any other value adds nothing.
        val selected = DialogHelper.selectDialog(this, getString(R.string.select_hotspot_type),
                arrayOf(getString(R.string.favorite), getString(R.string.device)))

        when (selected) {
            // The new spot is marked ADDED so that saveHotspots() persists it on save.
            0 -> DialogHelper.showFavoriteDialog(this, R.string.room).done(HotSpotFavoriteCallback<Int>(x, y))

            // The chosen node id reaches HotSpotNodeCallback together with the tapped coordinates.
            1 -> ZWaveDialogs.showDeviceDialog(this, R.string.room).done(HotSpotNodeCallback<Int>(x, y))
        }
    }

    suspend fun activateHotSpot(spot: HotSpot) {
        if(spot.type == "FAVORITE") {
            // A favorite number that is no longer known makes the tap do nothing. Otherwise a
            // progress dialog is shown, and dismissDialog is passed to uiTryTo as the second
            // argument alongside the activation.
            val favorite = FavoriteManager.findByNumber(spot.itemNumber) ?: return
            val dialog = ProgressDialog(this)
            dialog.setTitle(R.string.activating)
            dialog.show()
            uiTryTo({ activateFavorite(favorite) }, { dismissDialog(dialog) })
        } else {
            // All five managers are queried with the same item number and the first match wins, in
            // the order light, lock, barrier operator, thermostat, appliance. If none matches, the
            // tap does nothing.
            val barrierOperator = BarrierOperatorManager.getByNumber(spot.itemNumber)
            val light = LightManager.getByNumber(spot.itemNumber)
            val lock = LockManager.getByNumber(spot.itemNumber)
            val thermostat = ThermostatManager.getByNumber(spot.itemNumber)
            val appliance = ApplianceManager.getByNumber(spot.itemNumber)

            if(light != null) {
                ZWaveDialogs.lightDialog(this, light)
            } else if(lock != null) {
                ZWaveDialogs.lockDialog(this, lock)
            } else if(barrierOperator != null) {
                ZWaveDialogs.barrierDialog(this, barrierOperator)
            } else if(thermostat != null) {
                dialog = ZWaveDialogs.thermostatDialog(this, thermostat)
            } else if(appliance != null) {
                ZWaveDialogs.applianceDialog(this, appliance)
            }
        }
    }

    private suspend fun activateFavorite(favorite: Favorite) {
        FavoriteManager.uiActivate(favorite)
    }

    private fun dismissDialog(dialog: ProgressDialog) {
        dialog.dismiss()
    }

    override fun onPause() {
        // The stream and sliders are stopped on pause and restarted in onResume; there the sliders
        // get whether the activity is in SHOW mode.
        cameraViewController?.cancel()
        cameraSliderController?.stop()
        super.onPause()
    }

    override fun onResume() {
        cameraViewController?.play(camera?.streamUrl)
        cameraSliderController?.start(mode == Mode.SHOW)
        super.onResume()
    }

    companion object {
        suspend fun edit(context: Context?, room: Room) {
            start(context, room, Mode.EDIT)
        }

        suspend fun show(context: Context?, room: Room) {
            start(context, room, Mode.SHOW)
        }

        suspend fun start(context: Context?, room: Room, mode: Mode) {
            // The progress dialog stays up while load() runs, and the finally block cancels it
            // whether loading succeeds or throws.
            val dialog = ProgressDialog(context)
            dialog.show()

            try {
                load()
                // The extras "room" and "mode" are the keys that init reads back.
                context?.startActivity<RoomActivity>("room" to room, "mode" to mode)
            } finally {
                dialog.cancel()
            }
        }

        suspend fun create(context: Context?, r: Room = Room()) {
            start(context, r, Mode.CREATE)
        }

        suspend fun create(context: Context?, fileUri: Uri, r: Room = Room()) {
            val dialog = ProgressDialog(context)
            dialog.show()

            try {
                load()
                // Same as start, but it also passes the fileUri extra, which init reads only in
                // CREATE mode.
                context?.startActivity<RoomActivity>("room" to r, "mode" to Mode.CREATE, "fileUri" to fileUri)
            } finally {
                dialog.cancel()
            }
        }

        suspend fun load() {
            // The eight loaders run through awaitAll to fill the managers that the activity later
            // reads by number. Each one except loadNodes first checks its manager's available(),
            // so features that are not available are skipped.
            awaitAll(
                    { loadFavorites() },
                    { loadNodes() },
                    { loadLights() },
                    { loadLocks() },
                    { loadBarrierOperators() },
                    { loadThermostats() },
                    { loadAppliances() },
                    { loadVideoChannels() }
            )
        }

        private suspend fun loadRooms() = RoomsManager.get()

        /**
         * Unlike the other loaders, whose exceptions propagate out of awaitAll and through start,
         * this one turns any exception into Unit.
         */
        private suspend fun loadNodes() =
            try {
                ZWaveDeviceManager.getNodes()
            } catch (ex: Exception) {
                // Node loading failures are ignored
                Unit
            }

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

        private suspend fun loadAppliances() {
            if (ApplianceManager.available()) {
                ApplianceManager.get()
            }
        }
    }

    inner class HotSpotFavoriteCallback<D>(private val x: Int, private val y: Int) : DoneCallback<Int> {
        override fun onDone(favNumber: Int) {
            // favNumber is used as the key into FavoriteManager.favorites, so an unknown key adds
            // no spot. The "FAVORITE" type set below is the value that deleteHotSpot and
            // activateHotSpot test for.
            val favorite = FavoriteManager.favorites[favNumber]
            if (favorite == null) {
                return
            }
            val hs = HotSpot()
            hs.state = HotSpot.STATE.ADDED
            hs.itemNumber = favorite.number
            hs.type = "FAVORITE"
            hs.x = x
            hs.y = y
            room.hotSpots.add(hs)
            roomView.setSpots(room.hotSpots)
        }
    }

    inner class HotSpotNodeCallback<D>(private val x: Int, private val y: Int) : DoneCallback<Int?> {
        override fun onDone(nodeId: Int?) {
            // The spot gets the type "NODE", which deleteHotSpot and activateHotSpot treat as any
            // non-favorite and resolve through the device managers by itemNumber.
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
            roomView.setSpots(room.hotSpots)
        }
    }
}
