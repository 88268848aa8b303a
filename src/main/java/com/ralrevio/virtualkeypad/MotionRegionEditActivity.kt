/*
 * Lets the user edit the motion detection regions of the camera passed in the launching intent. A
 * camera snapshot sits behind a rectangle-selection layer, with a row of region buttons, a
 * sensitivity slider, and delete and save buttons. init wires the views, loads the snapshot and
 * registers each existing region with the layer. Selection changes from the layer come back
 * through its listener, which calls renderList and updateButtons. Regions are edited in place on
 * the camera's own list, and save hands the whole camera to VideoManager before finishing.
 */
package com.ralrevio.virtualkeypad

import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.ViewHelper
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.managers.SpinnerManager
import com.ralrevio.virtualkeypad.managers.VideoManager
import com.ralrevio.virtualkeypad.models.video_models.MotionDetectionRegion
import com.ralrevio.virtualkeypad.models.video_models.VideoChannel
import com.ralrevio.virtualkeypad.views.RectangleSelectView
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout

import org.apache.commons.lang3.text.StrSubstitutor

class MotionRegionEditActivity : ApplicationActivity() {
    internal lateinit var frame: AspectRatioFrameLayout
    internal lateinit var cameraView: ImageView
    internal var camera: VideoChannel? = null
    internal lateinit var motionLayer: RectangleSelectView<MotionDetectionRegion>
    internal lateinit var sensitivity: SeekBar
    internal lateinit var sensitivityLayout: View
    internal lateinit var sensitivityStatus: TextView
    lateinit var regionList: ViewGroup
    internal lateinit var deleteButton: Button
    /**
     * The region highlighted in the layer, or null when none is selected; null hides the
     * sensitivity slider and the delete button.
     */
    internal var selected: MotionDetectionRegion? = null

    override var lockScreen = false
    override var contentViewId = R.layout.activity_motion_region_edit

    override fun init() {
        Logger.log(Logger.Level.ANALYTICS, "Video", "Motion Detection Regions")

        // With no "camera" extra the activity finishes and init returns at once; otherwise the
        // extra is cast to VideoChannel.
        camera = (intent.extras?.getSerializable("camera") ?: return finish()) as VideoChannel
        findViewById<View>(R.id.back_button)?.setOnClickListener { finish() }

        frame = findViewById<View>(R.id.video_frame) as AspectRatioFrameLayout
        cameraView = findViewById<View>(R.id.camera) as ImageView
        sensitivity = findViewById<View>(R.id.sensitivity) as SeekBar
        sensitivityLayout = findViewById<View>(R.id.sensitivity_layout) as View
        sensitivityStatus = findViewById<View>(R.id.sensitivity_status) as TextView
        deleteButton = (findViewById<View>(R.id.delete_button) as Button).apply { setOnClickListener { delete() } }
        findViewById<View>(R.id.save_button)?.setOnClickListener { save() }

        val body = findViewById<View>(R.id.body) as View
        // The body stays hidden behind a spinner until the frame's aspect ratio is known.
        body.visibility = View.GONE
        SpinnerManager.spin(body)
        if (camera?.isAvailable != true) {
            // With no snapshot to measure, the frame falls back to a 4:3 ratio.
            frame.setAspectRatio(1.3333333333f)
            SpinnerManager.unspin(body)
            body.visibility = View.VISIBLE
        } else {
            uiTryTo {
                val bitmap = camera?.getSnapshot()
                val drawable = BitmapDrawable(resources, bitmap)
                cameraView.setImageDrawable(drawable)
                // The frame takes the snapshot's own ratio, e.g. a 640x480 image gives 1.333.
                frame.setAspectRatio(drawable.intrinsicWidth.toFloat() / drawable.intrinsicHeight.toFloat())
                SpinnerManager.unspin(body)
                body.visibility = View.VISIBLE
            }
        }

        @Suppress("UNCHECKED_CAST")
        this.motionLayer = findViewById<View>(R.id.motion_detect_layer) as RectangleSelectView<MotionDetectionRegion>
        // Every selection change, including select(null) from delete, updates selected, rebuilds
        // the list and refreshes the delete button.
        motionLayer.listener = {
            selected = it
            renderList()
            updateButtons()
        }

        val regions = camera?.motionDetectionRegions ?: arrayListOf()
        regions.forEach {
            // rect must be non-null after updateRect, or the !! throws.
            it.updateRect()
            motionLayer.add(it, it.rect!!)
        }
        // Starts on the first region in the camera's list, or null when the list is empty or
        // missing.
        selected = camera?.motionDetectionRegions?.getOrNull(0)

        regionList = findViewById(R.id.region_list)
        renderList()
        updateButtons()
    }

    private fun renderList() {
        // The whole row is rebuilt on each call so it shows the current selection and deletions.
        regionList.removeAllViews()
        val inflater = LayoutInflater.from(this)
        val regions = camera?.motionDetectionRegions ?: arrayListOf()
        var count = 0
        // Regions marked DELETED stay in the camera's list but get no button here.
        regions.withIndex().filter { it.value.state != MotionDetectionRegion.State.DELETED }
            .forEach {
                count++
                val item = inflater.inflate(R.layout.partial_region_button, regionList, false)
                // The layer's colour for this region is made fully opaque by OR-ing in the alpha
                // byte; the !! requires the region to have been added to the layer.
                val color = motionLayer.rectColors[it.value]!! or 0xff000000.toInt()
                ViewHelper.find<View>(item, R.id.button).setBackgroundColor(color)
                if (it.value == selected) {
                    // The old listener is detached before progress is set, so the programmatic
                    // update reaches no earlier region's listener; a listener bound to this region
                    // is attached afterwards.
                    sensitivity.setOnSeekBarChangeListener(null)
                    sensitivity.progress = it.value.daySensitivityLevel
                    updateSensitivity(it.value.daySensitivityLevel)
                    sensitivity.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                        override fun onProgressChanged(p0: SeekBar, p1: Int, p2: Boolean) {
                            var v = p1
                            // The slider has a floor of 1: dragging to 0 snaps it back to 1.
                            if (v < 1) {
                                v = 1
                                sensitivity.progress = v
                            }
                            updateSensitivity(v)
                        }

                        override fun onStartTrackingTouch(p0: SeekBar) {}
                        // The status text updates live, but both day and night sensitivity are
                        // written only when the drag ends.
                        override fun onStopTrackingTouch(p0: SeekBar) {
                            it.value.daySensitivityLevel = p0.progress
                            it.value.nightSensitivityLevel = p0.progress
                        }
                    })
                    item.setBackgroundResource(R.drawable.rounded_button)
                }
                // Selection goes through the layer, whose listener then re-renders the list.
                item.setOnClickListener { _ -> motionLayer.select(it.value) }
                regionList.addView(item)
            }
        sensitivityLayout.visibility = if (selected == null) View.GONE else View.VISIBLE
        deleteButton.visibility = if (selected == null) View.GONE else View.VISIBLE
        // Fill the remaining slots with "add region" buttons
        while (count < 4) {
            // Add buttons fill the row up to four, e.g. three live regions leave one add button
            // and four leave none, so no add button is offered once four regions are live.
            val item = inflater.inflate(R.layout.partial_region_button, regionList, false)
            ViewHelper.find<View>(item, R.id.button).setBackgroundColor(0xffaaaaaa.toInt())
            // This background resource replaces the colour set on the line above.
            ViewHelper.find<View>(item, R.id.button).setBackgroundResource(R.drawable.add_square)
            ViewHelper.find<TextView>(item, R.id.button).setText(R.string.add)
            item.setOnClickListener { add() }
            regionList.addView(item)
            count++
        }
    }

    private fun add() {
        val region = MotionDetectionRegion()
        // New regions get a 500x500 rect in the same coordinate space as existing region rects,
        // object size 4 and sensitivity 80 for both day and night.
        region.rect = Rect(250, 250, 750, 750)
        region.dayObjectSize = 4
        region.nightObjectSize = 4
        region.daySensitivityLevel = 80
        region.nightSensitivityLevel = 80
        camera?.motionDetectionRegions?.add(region)
        motionLayer.add(region, region.rect!!)
        motionLayer.invalidate()
        motionLayer.select(region)
        renderList()
        updateButtons()
    }

    private fun delete() {
        // Does nothing when no region is selected.
        val target = selected ?: return
        // The region stays in the camera's list, marked DELETED, so the list and button logic skip
        // it.
        target.state = MotionDetectionRegion.State.DELETED
        motionLayer.remove(target)
        motionLayer.select(null)
        renderList()
        updateButtons()
    }

    private fun updateButtons() {
        // Delete is enabled only while more than one non-deleted region exists, e.g. one live
        // region leaves it disabled; a missing list counts as zero.
        deleteButton.isEnabled = (camera?.motionDetectionRegions?.count {
            it.state != MotionDetectionRegion.State.DELETED
        } ?: 0) > 1
    }

    private fun updateSensitivity(value: Int) {
        val format = getString(R.string.sensitivity)
        val args = HashMap<String, String>()
        args["value"] = value.toString()
        // The string resource's ${value} placeholder is replaced, e.g. 80 puts "80" into the
        // status text.
        val text = StrSubstitutor(args).replace(format)
        sensitivityStatus.text = text
    }

    private fun save() {
        val dialog = DialogHelper.save(this)
        uiTryTo {
            // The dialog is dismissed whether or not saving throws; finish runs only when
            // VideoManager.save returns normally.
            try {
                camera?.let { VideoManager.save(it) }
                finish()
            } finally {
                dialog.dismiss()
            }
        }
    }
}
