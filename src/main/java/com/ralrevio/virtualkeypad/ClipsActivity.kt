/*
 * Shows the recorded clips of one camera passed in the launching intent, and lets the user switch
 * into a selection mode to delete clips. init reads the camera, looks up its device in
 * VideoManager, and connects the list and swipe layout to a ClipsAdapter. startEdit and stopEdit
 * swap the header button's label and click handler, so it always leads to the other mode, and they
 * show or hide the delete button. Deleting starts one background task per selected clip, waits for
 * all of them, fetches the camera's clips again, then leaves edit mode and refreshes the list.
 */
package com.ralrevio.virtualkeypad

import android.app.ProgressDialog
import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.TextView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.managers.ClipManager
import com.ralrevio.virtualkeypad.managers.VideoManager
import com.ralrevio.virtualkeypad.models.video_models.VideoChannel
import com.ralrevio.virtualkeypad.models.video_models.VideoDevice
import com.ralrevio.virtualkeypad.views.ClipsAdapter

import org.jetbrains.anko.setTextResource
import org.jetbrains.anko.toast

class ClipsActivity : ApplicationActivity() {
    override var contentViewId: Int = R.layout.activity_clips

    internal lateinit var camera: VideoChannel
    internal lateinit var device: VideoDevice

    lateinit var button: TextView
    lateinit var deleteButton: TextView
    internal lateinit var clipsList: ListView
    internal lateinit var swipeLayout: SwipeRefreshLayout
    private lateinit var adapter: ClipsAdapter
    internal var loading: Boolean = false

    override fun init() {
        // If the "camera" extra is absent, the activity closes before any view is set up, so the
        // lateinit fields below stay unset.
        val cam = intent?.extras?.getSerializable("camera") as VideoChannel? ?: run {
            finish()
            return
        }

        camera = cam

        // The camera's device must already be known to VideoManager; otherwise the error is
        // logged, a toast is shown and the activity closes.
        val d = VideoManager.devices[camera.videoDeviceId]
        if (d == null) {
            Logger.log(Logger.Level.ERROR, "ClipsActivity", "No device found for camera ${cam.jsonify()}")
            toast(R.string.an_error_occurred)
            finish()
            return
        }

        device = d

        findViewById<View>(R.id.back_button)?.setOnClickListener {
            finish()
        }

        val title = findViewById<TextView>(R.id.camera_name)
        button = findViewById(R.id.button)
        deleteButton = findViewById(R.id.delete_button)

        title.text = camera.name

        clipsList = findViewById(R.id.clips_list)
        swipeLayout = findViewById(R.id.swipeLayout)

        adapter = ClipsAdapter(this, camera, clipsList, swipeLayout)
        clipsList.adapter = adapter

        // Starting in non-edit mode also installs the first click handler on button and hides
        // deleteButton.
        stopEdit()

        deleteButton.setOnClickListener {
            val dialog = ProgressDialog(this)

            uiTryTo({
                // Get all the selected clips
                val selected = adapter.selected

                // Delete all selected clips
                selected.map { bkgTryTo { ClipManager.delete(it) } }
                    .also {
                        // The dialog appears only after every delete task has been started, and
                        // awaitAll then waits for all of them to finish.
                        dialog.show()
                        it.awaitAll()
                    }

                // Re-fetch the list of clips
                ClipManager.get(camera.id)
            }, {
                dialog.dismiss()
                stopEdit()
                adapter.notifyDataSetChanged()
            })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == ApplicationActivity.REQUEST_VIEW_CLIP) {
            // A missing result or extra gives -1, which is passed to the adapter unchanged.
            val clipId: Long = data?.getLongExtra("clipId", -1) ?: -1
            adapter.setActiveClipId(clipId)
        }
    }

    fun startEdit() {
        adapter.select = true
        button.setTextResource(R.string.cancel)
        // Each call replaces the earlier listener, so the button moves back and forth between the
        // two modes.
        button.setOnClickListener {
            stopEdit()
        }

        deleteButton.visibility = View.VISIBLE
    }

    fun stopEdit() {
        adapter.select = false
        button.setTextResource(R.string.edit)
        button.setOnClickListener {
            startEdit()
        }

        deleteButton.visibility = View.GONE
    }
}
