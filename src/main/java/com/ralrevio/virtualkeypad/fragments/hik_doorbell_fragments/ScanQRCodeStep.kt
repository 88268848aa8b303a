/*
 * Gets a device serial number and verification code, either by photographing a QR or Aztec code or
 * by typing them in. Scanning asks the host activity for camera permission, starts the camera app
 * with its output aimed at a cache file, and onActivityResult loads that file as a bitmap and runs
 * a barcode detector on it. A decoded code is split on line breaks, and its second, third and
 * fourth lines become the serialNo, serialVerify and model arguments before resolve() is called.
 * Every failure shows a dialog offering another scan or the manual entry view.
 */
package com.ralrevio.virtualkeypad.fragments.hik_doorbell_fragments

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.FileProvider

import com.ralrevio.virtualkeypad.ApplicationActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.ImageFileHelper
import com.ralrevio.virtualkeypad.helpers.Validator
import com.ralrevio.virtualkeypad.helpers.ViewHelper
import com.ralrevio.virtualkeypad.logging.Logger
import com.google.firebase.ml.vision.FirebaseVision
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions
import com.google.firebase.ml.vision.common.FirebaseVisionImage

import java.io.File
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.jetbrains.anko.imageResource

class ScanQRCodeStep : ProgrammingFragment() {

    lateinit var parentActivity: ApplicationActivity
    lateinit var scanView: View
    lateinit var manualView: View
    lateinit var serialView: TextView
    lateinit var verifyView: TextView
    var tempFile: File? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The same temp file path is used on each attach and deleted in onDestroy. The camera app writes
        // the photo here, and onActivityResult reads it back from the same path.
        tempFile = File(context.cacheDir, "temp_qr_file.jpg")
        parentActivity = activity as ApplicationActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.capture_view, container, false)
        scanView = view.findViewById(R.id.scan_layout)
        manualView = view.findViewById(R.id.manual_layout)
        serialView = view.findViewById(R.id.serial_view)
        verifyView = view.findViewById(R.id.verification_view)
        if (ViewHelper.usingDarkMode()) view.findViewById<ImageView>(R.id.background).imageResource = R.drawable.ic_doorbell_2021_white

        view.findViewById<View>(R.id.scan_button).setOnClickListener {
            scan()
        }

        view.findViewById<View>(R.id.enter_button).setOnClickListener {
            val validator = Validator()
            validator
                .validate(serialView, Validator.present)
                .validate(verifyView, Validator.present)

            // When a field is empty the handler returns here, so no arguments are written and
            // resolve() is not called.
            if (!validator.valid()) return@setOnClickListener

            // If the fragment has no arguments bundle, these values are dropped but resolve()
            // still runs.
            arguments?.putString("serialNo", serialView.text.toString())
            arguments?.putString("serialVerify", verifyView.text.toString())

            resolve()
        }

        return view
    }

    fun scan() {
        // The first lambda starts the camera and the second falls back to manual entry.
        parentActivity.require(arrayOf(Manifest.permission.CAMERA), {
            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

            try {
                // The camera app writes into tempFile through a content URI. The authority string
                // must match a FileProvider declared for this package, or getUriForFile throws.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context!!, context!!.packageName + ".fileprovider", tempFile!!))
                startActivityForResult(takePictureIntent, ApplicationActivity.REQUEST_TAKE_PICTURE)

            } catch (e: IOException) {
                Logger.log(Logger.Level.ERROR, TAG, e.message)
            } catch (e: ActivityNotFoundException) {
                Logger.log(Logger.Level.ERROR, TAG, e.message)
            }
        }, {
            goManual()
        })
    }

    /**
     * Swaps the scan layout for the manual entry layout. Nothing here switches back.
     */
    fun goManual() {
        manualView.visibility = View.VISIBLE
        scanView.visibility = View.GONE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Results for other requests and cancelled captures are ignored, which leaves the scan
        // view showing.
        if (requestCode != ApplicationActivity.REQUEST_TAKE_PICTURE) return
        if (resultCode != Activity.RESULT_OK) return

        val displayMetrics = DisplayMetrics()
        parentActivity.windowManager.defaultDisplay.getMetrics(displayMetrics)

        val bitmap: Bitmap
        try {
            val uri: Uri = Uri.fromFile(tempFile)
            bitmap = ImageFileHelper.load(uri, context!!.contentResolver, displayMetrics)
        } catch (e: RuntimeException) {
            Logger.log(Logger.Level.ERROR, TAG, e.message, e)

            // If localScope is null no dialog appears and the step stays on the scan view.
            // Otherwise confirm's answer picks a new scan or manual entry.
            localScope?.launch(Dispatchers.Main) {
                if (DialogHelper.confirm(context, R.string.an_error_occurred, null, R.string.try_again))
                    scan()
                else
                    goManual()
            }

            return
        }

        val options = FirebaseVisionBarcodeDetectorOptions.Builder()
            .setBarcodeFormats(FirebaseVisionBarcode.FORMAT_QR_CODE, FirebaseVisionBarcode.FORMAT_AZTEC)
            .build()

        val image = FirebaseVisionImage.fromBitmap(bitmap)

        val detector: FirebaseVisionBarcodeDetector = FirebaseVision.getInstance().getVisionBarcodeDetector(options)
        // Detection runs asynchronously, and the listeners fire later. The complete listener
        // closes the detector after either success or failure.
        detector.detectInImage(image)
            .addOnSuccessListener { barcodes ->
                val barcode = barcodes.firstOrNull()
                if (barcode == null) {
                    localScope?.launch(Dispatchers.Main) {
                        if (DialogHelper.confirm(context, R.string.please_recapture_code))
                            scan()
                        else
                            goManual()
                    }

                    return@addOnSuccessListener
                }

                try {
                    // A code with no raw value ends here silently, with no dialog.
                    val barcodeString: String = barcode.rawValue ?: return@addOnSuccessListener
                    // Split on any line-break style
                    val delim = arrayOf("\n\r", "\r\n", "\r", "\n").joinToString("|")
                    val regex = Regex(delim)
                    // A limit of 0 means no limit, so every line is kept, including empty ones.
                    val split = regex.split(barcodeString, limit = 0)
                    // A code with fewer than four lines throws an IndexOutOfBoundsException here.
                    // The catch below shows that exception's message.
                    val serialNo = split[1]
                    val serialVerify = split[2]

                    arguments?.putString("serialNo", serialNo)
                    arguments?.putString("serialVerify", serialVerify)
                    arguments?.putString("model", split[3])

                    resolve()
                } catch (e: Exception) {
                    localScope?.launch(Dispatchers.Main) {
                        if (DialogHelper.confirm(context, e.message, null, R.string.try_again))
                            scan()
                        else
                            goManual()
                    }
                }
            }
            .addOnFailureListener {
                Logger.log(Logger.Level.ERROR, TAG, it.message, it)

                localScope?.launch(Dispatchers.Main) {
                    if (DialogHelper.confirm(context, it.message, null, R.string.try_again))
                        scan()
                    else
                        goManual()
                }
            }
            .addOnCompleteListener {
                detector.close()
            }
    }

    override fun onDestroy() {
        super.onDestroy()
        // During a configuration change the file is kept, so a photo written there can still be
        // read when the result arrives. Otherwise the file is deleted.
        if (activity?.isChangingConfigurations != true) tempFile?.let { it.delete() }
    }
}
