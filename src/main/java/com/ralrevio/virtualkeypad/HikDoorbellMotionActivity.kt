/*
 * Lets the user mark which cells of a motion-detection grid over a doorbell snapshot are active,
 * then saves the grid to the doorbell and returns it to the caller. init reads the grid, its size
 * and the doorbell id from the intent extras, wires the buttons and calls readyImage. If no usable
 * snapshot file exists, readyImage opens the stream activity to capture one, and onActivityResult
 * calls readyImage again once it returns. Saving posts the grid through HikvisionDoorbellManager
 * and finishes only on success.
 */
package com.ralrevio.virtualkeypad

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView

import com.ralrevio.virtualkeypad.api.APIError
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.managers.HikvisionDoorbellManager
import com.ralrevio.virtualkeypad.managers.SpinnerManager
import com.ralrevio.virtualkeypad.models.HikvisionDoorbell.HikDoorbell
import com.ralrevio.virtualkeypad.tabs.HikvisionDoorbellTab
import com.ralrevio.virtualkeypad.views.MatrixGridControlView
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout

class HikDoorbellMotionActivity : ApplicationActivity(){
    /**
     * Grid size comes from the intent; both default to 0 when the extras are absent.
     */
    var numCol = 0
    var numRow = 0
    lateinit var matrixView: MatrixGridControlView
    var settings:Array<String> = arrayOf()
    /**
     * Copy taken in init so the back button can tell whether the grid changed.
     */
    var originalSettings:Array<String> = arrayOf()
    /**
     * Set once a fresh snapshot has been captured, and reported to the caller in the saved result.
     */
    var capturedPhoto:Boolean = false
    override var lockScreen:Boolean = false
    var doorbell:HikDoorbell? = null

    override var contentViewId: Int = R.layout.hik_doorbell_motion_layout

    override fun init() {
        Logger.log(Logger.Level.ANALYTICS,"Doorbell_SecureCom","Motion Detection Regions")
        settings = intent?.extras
            ?.getStringArray("gridMatrix") ?: arrayOf()
        numCol = intent?.extras?.getInt("numColumns") ?: 0
        numRow = intent?.extras?.getInt("numRows") ?: 0
        val id = intent?.extras?.getInt("doorbellId")?:0
        // Stays null when no known device has this id, which later forces landscape orientation.
        doorbell = HikvisionDoorbellManager.devices.firstOrNull{ d -> d.id == id }
        // settings is never reassigned in this class, so this comparison only differs if
        // drawGrid's view changes the shared array in place.
        originalSettings = settings.clone()

        matrixView = findViewById(R.id.motion_detect_layer)
        findViewById<View>(R.id.back_button).setOnClickListener { v->
            if (!originalSettings.contentEquals(settings)) {
                uiTryTo(
                    coroutine = {
                        // leave only once the user confirms discarding the changes
                        if (DialogHelper.confirm(this,
                                R.string.confirm_no_changes))
                            finish()
                    }
                )
            } else
                finish()

        }

        findViewById<View>(R.id.select_none).setOnClickListener { v-> matrixView.clearAll() }
        findViewById<View>(R.id.select_all).setOnClickListener { v -> matrixView.selectAll() }
        findViewById<View>(R.id.save_button).setOnClickListener { v-> saveData() }
        if(doorbell != null) {
            // Only a found doorbell that reports portrait gets portrait; every other case is
            // landscape.
            if (doorbell!!.isPortrait())
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            else
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }

        readyImage()
        // The instruction alert is shown even while the capture activity is being launched.
        DialogHelper.alert(this,R.string.select_areas_detect)
    }

    /**
     * reads in the image file saved from the system.  If one isn't found, it calls the video screen so it can take a snap shot
     * sets the image to fill the screen and rewrites the aspect ratio
     */
    fun readyImage(){
        val deviceSerial = intent?.extras?.getString("serial_number")?:""
        val myBitmap = BitmapFactory.decodeFile(HikvisionDoorbellTab.getFilePath(this,deviceSerial))
        // A missing file makes decodeFile return null, and a zero-sized image cannot set an aspect
        // ratio, so both cases fall back to capturing a new snapshot.
        if(myBitmap == null || myBitmap.width < 1 || myBitmap.height < 1 ){
            //get a screen shot
            val intent = Intent(this, HikDoorbellViewActivity::class.java)
            val b = Bundle()
            b.putString("serial_number", deviceSerial)
            b.putString("control_system_id",
                this.intent?.extras?.getString("control_system_id") )
            b.putInt("doorbellId",
                this.intent?.extras?.getInt("doorbellId")?:0)
            // Asks the stream activity to grab one frame and return, which brings control back to
            // onActivityResult.
            b.putBoolean("capture_and_exit", true)
            intent.putExtras(b)
            startActivityForResult(intent,REQUEST_VIEW_STREAM)
        }else {
            val imageView = findViewById<ImageView>(R.id.image)
            imageView.setImageBitmap(myBitmap)

            //set aspect ratio of image view container to the image... stretch imageView to fit in it
            val videoFrame = findViewById<AspectRatioFrameLayout>(R.id.video_frame)
            // Width over height, so a 1280x720 image gives 1.777… and the frame is sized to match
            // the picture.
            videoFrame.setAspectRatio(myBitmap.width.toFloat() / myBitmap.height)
            // The grid is drawn after layout so matrixView has its final size; the listener
            // removes itself so the grid is drawn only once.
            matrixView.viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    matrixView.drawGrid(settings, numCol, numRow)
                    matrixView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            })
            imageView.invalidate()
        }
    }

    private fun saveData(){
        val dialog = SpinnerManager.spinDialog(this, R.string.saving)
        val result: () -> Unit = {
            val r: Bundle = Bundle()
            r.putStringArray("newGrid", settings)
            r.putBoolean("capturedPhoto", capturedPhoto)
            val intent = Intent()
            intent.putExtras(r)
            setResult(RESULT_OK, intent)
            finish()
        }
        // On success, result() has already called finish(); the spinner is still cancelled as long
        // as the activity is not yet destroyed and the dialog is still showing.
        uiTryTo(
            coroutine = {
                val doorbellId = intent?.extras?.getInt("doorbellId")?:0
                val grid = settings.joinToString("")
                val systemId = intent?.extras?.getString("control_system_id")?.toInt()!!
                HikvisionDoorbellManager.updateMotionSettings(doorbellId,grid,systemId)
                result.invoke()
            },
            `catch` = {
                when(it) {
                    is APIError -> {
                        // Only API failures are shown to the user and reported as handled by
                        // returning true.
                        val errorMessage = this.getString(R.string.failed_to_save_settings)
                        DialogHelper.alert(this,errorMessage)
                        true
                    }
                    else -> {
                        // Any other exception is reported as not handled.
                        false
                    }
                }
            },
            `final` = {
                if(!this.isDestroyed && dialog.isShowing)
                    dialog.cancel()
            }
        )
    }

    /**
     * called by the custom video stream activity after an new image is captured
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if(requestCode == REQUEST_VIEW_STREAM){
            if(resultCode == RESULT_OK){
                // Sets RESULT_OK with capture_and_exit now, so a later back press still reports
                // the capture to the caller.
                val bundle = Bundle()
                bundle.putBoolean("capture_and_exit", true)
                val intent = Intent()
                intent.putExtras(bundle)
                setResult(RESULT_OK, intent)
                capturedPhoto = true
                // Reloads the newly saved file; if it is still unusable, this starts another
                // capture.
                readyImage()
            }else
                finish()
        }else
            super.onActivityResult(requestCode, resultCode, data)
    }
}
