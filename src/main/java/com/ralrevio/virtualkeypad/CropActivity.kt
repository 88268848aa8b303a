/*
 * Shows a crop screen: the source image named in the launching intent loads into a crop view whose
 * overlay holds the requested width-to-height ratio, and the crop button saves the cut as a PNG.
 * When the view reports the save, its output is copied to the target path, the result is set OK
 * and the activity closes. On error a dialog shows and the button works again. The isProcessing
 * flag is set on the first press and cleared only by the error listener, so repeated crops are
 * blocked.
 */
package com.ralrevio.virtualkeypad

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View

import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.steelkiwi.cropiwa.AspectRatio
import com.steelkiwi.cropiwa.CropIwaView
import com.steelkiwi.cropiwa.config.CropIwaSaveConfig

import java.io.File
import java.io.FileOutputStream

import org.apache.commons.io.IOUtils

class CropActivity: ApplicationActivity() {
    override var contentViewId = R.layout.crop_view
    lateinit var imageView: CropIwaView
    var targetUri: Uri? = null
    var isProcessing = false

    override fun init() {
        imageView = findViewById(R.id.image)
        val sourceUri: Uri? = intent?.extras?.getParcelable("sourceUri")
        targetUri = intent?.extras?.getParcelable("targetUri")
        // Width and height arrive as floats and are truncated, so 16.9 becomes 16; a missing extra
        // gives 0.
        val width: Int = intent?.extras?.getFloat("width")?.toInt() ?: 0
        val height: Int = intent?.extras?.getFloat("height")?.toInt() ?: 0

        imageView.configureOverlay()
            .setAspectRatio(AspectRatio(width, height))
            .setShouldDrawGrid(false)
            .apply()

        imageView.configureImage()
            .setImageScaleEnabled(true)
            .apply()

        imageView.setImageUri(sourceUri)

        findViewById<View>(R.id.crop_button).setOnClickListener {
            // Ignores taps while a crop is still pending.
            if (isProcessing) return@setOnClickListener
            isProcessing = true
            val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                vibrator?.vibrate(VibrationEffect.createOneShot(25, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                // Below API 26 the older millisecond vibrate call is used for the same 25 ms
                // pulse.
                @Suppress("DEPRECATION")
                vibrator?.vibrate(25)
            }

            val config = CropIwaSaveConfig.Builder(targetUri)
                .setCompressFormat(Bitmap.CompressFormat.PNG)
                .build()
            imageView.crop(config)
        }

        imageView.setCropSaveCompleteListener { uri ->
            writeData(uri, targetUri)
            setResult(Activity.RESULT_OK)
            finish()
        }

        imageView.setErrorListener { error ->
            isProcessing = false
            DialogHelper.alert(this, error.localizedMessage)
        }
    }

    fun writeData(sourceUri: Uri, targetUri: Uri?) {
        // Reads the whole crop output into memory; use closes the input stream afterwards.
        val byteArray = contentResolver.openInputStream(sourceUri).use { IOUtils.toByteArray(it) }
        // Writes to the file at the target URI's path, replacing any existing contents.
        val outputStream = FileOutputStream(File(targetUri?.path))
        outputStream.write(byteArray)
        outputStream.close()
    }
}
