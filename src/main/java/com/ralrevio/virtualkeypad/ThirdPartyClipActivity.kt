/*
 * Plays a camera clip handed to the activity, lets the user step to neighbouring clips of the same
 * channel, and saves the clip as an MP4 through the system DownloadManager. init builds the inner
 * controller, wires the buttons, starts playback and registers a receiver for finished downloads.
 * The controller changes the activity's next and previous buttons; a step swaps the clip, marks
 * the state CLOSED and closes the stream, and onPlayEnd then plays the new clip. A successful
 * download posts a notification that opens the saved file; onDestroy unregisters the receiver and
 * cancels any download still pending.
 */
package com.ralrevio.virtualkeypad

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.DownloadManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Vibrator
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import com.ralrevio.virtualkeypad.controllers.video_controllers.VXGCameraControllerInterface
import com.ralrevio.virtualkeypad.managers.SharedVideoManager
import com.ralrevio.virtualkeypad.managers.SpinnerManager
import com.ralrevio.virtualkeypad.models.video_models.ThirdPartyChannelEvent
import com.ralrevio.virtualkeypad.services.FCMService
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import java.io.File
import java.util.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import veg.mediaplayer.sdk.MediaPlayerConfig

class ThirdPartyClipActivity : ExtendedActivity() {
    /* Player */
    override var contentViewId = R.layout.activity_third_party_clip
    override var lockScreen = false
    var controller: EagleEyeClipController? = null

    var spinner: Dialog? = null
    /**
     * Id of the enqueued download, or 0 when none is pending; the receiver and onDestroy both rely
     * on 0 meaning "nothing to cancel".
     */
    var downloadId: Long = 0

    var nextButton: View? = null
    var prevButton: View? = null

    /* Setup */
    override fun init() {
        /* Clip to play */
        val extras = intent.extras
        // The launching intent must carry a ThirdPartyChannelEvent under "clip"; without it this
        // non-null cast throws and the activity fails to start.
        val clip = extras?.getSerializable("clip") as ThirdPartyChannelEvent

        /* Setup player */
        controller = EagleEyeClipController(this)
        // The clip must be set before playClip, which reads it for the snapshot, the stream URL
        // and the button states.
        controller?.clip = clip

        prevButton = findViewById(R.id.prev_button)
        prevButton?.setOnClickListener {
            controller?.toPrevious()
        }
        nextButton = findViewById(R.id.next_button)
        nextButton?.setOnClickListener {
            controller?.toNext()
        }

        // playClip suspends, so it has to run inside the suspending block that uiTryTo takes.
        uiTryTo {
            controller?.playClip()
        }

        findViewById<View>(R.id.download_button).setOnClickListener {
            // This spinner stays up until downloadReceiver sees the download succeed or fail.
            spinner =
                SpinnerManager.spinDialog(this@ThirdPartyClipActivity, R.string.downloading_clip)
            download()
        }
        findViewById<View>(R.id.back_button).setOnClickListener { finish() }

        /* Set up the download broadcast receiver. */
        val completeFilter = IntentFilter()
        completeFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // Paired with unregisterReceiver in onDestroy; registering without that pairing would leak
        // the receiver.
        registerReceiver(downloadReceiver, completeFilter)
    }

    private fun download() {
        // The request is built and enqueued inside the block handed to require along with the
        // write-storage permission.
        require(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Only the first literal ".flv" is replaced, so a URL such as ".../clip.flv?t=1" is
            // fetched as ".../clip.mp4?t=1".
            val url = controller?.clip?.playbackUrl?.replaceFirst(".flv", ".mp4")
            val uri = Uri.parse(url)
            val request = DownloadManager.Request(uri)
            // Saves to Pictures/<app name>/<formatted start time>.mp4; the receiver rebuilds this
            // same folder to find the file.
            request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_PICTURES, "${getString(
                    R.string.app_name)}/${controller?.clip?.startTime?.toString(
                "YYYYMMdd'T'HHmmss")}.mp4")
            request.allowScanningByMediaScanner()
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)

            val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // Kept so the receiver can clear it on success and onDestroy can cancel an unfinished
            // download.
            downloadId = manager.enqueue(request)
        }
    }

    override fun onPause() {
        super.onPause()
        // The controller is released only when the activity is really closing, not on an ordinary
        // pause.
        if (isFinishing) {
            controller?.onDestroy()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        this.unregisterReceiver(downloadReceiver)
        val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // A successful download has already reset downloadId to 0, so the finished file is not
        // removed here.
        if (downloadId != 0L) {
            manager.remove(downloadId)
        }
    }

    val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // A missing id becomes -1 and falls through the id > 0 check without touching the
            // cursor.
            val id = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) ?: -1
            if (id > 0) {
                val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                val cursor = manager.query(DownloadManager.Query().setFilterById(id))
                if (cursor.moveToFirst()) {
                    // Only success and failure are handled; any other status leaves the spinner
                    // showing.
                    when (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
                        DownloadManager.STATUS_SUCCESSFUL -> {
                            downloadId = 0
                            spinner?.dismiss()
                            // A random id keeps each saved clip in its own notification instead of
                            // replacing the last one.
                            val notificationId = Random().nextInt()
                            val notificationManager = NotificationManagerCompat.from(context)
                            var builder = NotificationCompat.Builder(context, FCMService.CAMERA_ID)
                            val filePath = cursor.getString(cursor.getColumnIndex(
                                DownloadManager.COLUMN_LOCAL_URI))
                            val pictures = File(
                                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                                context.getString(R.string.app_name))
                            // Only the file name is taken from the local URI. For example,
                            // ".../Pictures/App/X.mp4" gives "X.mp4", which is then placed under
                            // the Pictures app folder so FileProvider can map it.
                            val fileName = File(File(filePath).name)
                            val fileUri = File(pictures, fileName.name)
                            // The authority "<package>.fileprovider" has to match the provider
                            // declared for the app, or getUriForFile throws.
                            val contentUri = FileProvider.getUriForFile(
                                context, "${context.packageName}.fileprovider", fileUri)

                            /* Open the saved clip when the notification is tapped */
                            val intent = Intent(Intent.ACTION_VIEW, contentUri)
                            intent.setDataAndType(contentUri, "video/*")
                            // The read grant lets the viewer app open the content URI; NEW_TASK is
                            // needed because the start comes from a notification, not from an
                            // activity.
                            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                                Intent.FLAG_ACTIVITY_NEW_TASK
                            val pendingIntent = PendingIntent.getActivity(context, 0, intent, 0)
                            builder = builder.setContentTitle(context.getString(R.string.app_name))
                                .setContentText(context.getString(R.string.downloaded_to_gallery))
                                .setSmallIcon(R.drawable.notification_icon)
                                .setContentIntent(pendingIntent)
                                .setAutoCancel(true)
                            notificationManager.notify(notificationId, builder.build())
                        }
                        DownloadManager.STATUS_FAILED -> {
                            // A failed download is final; the user can tap download again.
                            spinner?.dismiss()
                        }
                    }
                }
                // The cursor is closed whether or not a row was found.
                cursor.close()
            }
        }
    }

    /**
     * Binds the player views of the parent layout, supplies the player config and moves between
     * clips of the current channel.
     */
    inner class EagleEyeClipController(val parent: Activity)
        : VXGCameraControllerInterface() {

        var clip: ThirdPartyChannelEvent? = null
        /**
         * Tracks the pause toggle, because the same button both pauses and resumes.
         */
        var paused: Boolean = false
        var vibe: Vibrator? = null
        var snapshotView: ImageView? = null

        var pauseView: TextView? = null

        init {
            try {
                // If the vibrator lookup fails, vibe stays null and taps on the pause button skip
                // the buzz.
                vibe = VirtualKeypadApplication.instance.getSystemService(VIBRATOR_SERVICE) as Vibrator
            } catch (ignored: Exception) {
            }
            stream = parent.findViewById(R.id.media_player)
            spinner = parent.findViewById(R.id.spinner)
            errorView = parent.findViewById(R.id.error_view)
            snapshotView = parent.findViewById(R.id.snapshot_view)
            aspectRatioView =
                parent.findViewById(R.id.aspect_ratio_view) as AspectRatioFrameLayout
            aspectRatioView.setAspectRatio(1.5F)
            aspectRatioView.setOnClickListener {
                // Tapping the video shows or hides the pause button.
                pauseView?.visibility = if (pauseView?.visibility == GONE) VISIBLE else GONE
            }
            pauseView = findViewById(R.id.pause_button)
            pauseView?.setOnClickListener {
                if (paused) {
                    stream.Play()
                } else {
                    stream.Pause()
                }
                paused = !paused
                vibe?.vibrate(25)
                // The icon shows the action the next tap will take: play while paused, pause while
                // playing.
                pauseView?.setText(if (paused) R.string.ionicon_ios7_play
                else R.string.ionicon_ios7_pause)
            }
        }

        public override fun configure(uri: String): MediaPlayerConfig {
            val config = MediaPlayerConfig()
            config.setSSLTLSVersion(12)
            config.licenseFileName = "vxg_key"
            config.aspectRatioMode = 1
            config.connectionUrl = uri
            return config
        }

        override fun onPlayStart() {
            super.onPlayStart()
            // If localScope is null, nothing is launched and the snapshot stays over the video.
            localScope?.launch(Dispatchers.Main) {
                snapshotView?.visibility = GONE
            }
        }

        override fun onPlayEnd() {
            super.onPlayEnd()

            cancelTimer()
            // Only the CLOSED state set by toNext and toPrevious restarts playback here, this time
            // with the newly chosen clip; any other end of playback is left alone.
            if (state == State.CLOSED) {
                state = State.LIVE
                localScope?.launch(Dispatchers.Main) {
                    playClip()
                }
            }
        }

        suspend fun playClip() {
            val intent = Intent()
            // Returns the start time of the clip last shown to the caller, updated on every clip
            // change.
            intent.putExtra("startTime", clip?.startTime.toString())
            parent.setResult(RESULT_OK, intent)

            /* Show the clip's snapshot */
            try {
                snapshotView?.visibility = VISIBLE
                // A null clip throws into the catch, which hides the snapshot and shows the error
                // view; the stream is still attempted afterwards.
                snapshotView?.setImageBitmap(SharedVideoManager.getSnapshot(clip
                    ?: throw NullPointerException()))
            } catch (e: Exception) {
                snapshotView?.visibility = GONE
                errorView.visibility = VISIBLE
            }

            /* Stream the clip */
            play(clip?.playbackUrl)

            /* Set next and prev button states */
            val events = SharedVideoManager.channelEvents[clip?.videoChannelId]
            // Sorted newest first. For start times t1 < t2 < t3 this gives [t3, t2, t1]; at index
            // 0, next is disabled, and at index 2, previous is disabled.
            val sortedEvents = events?.sortedBy { it.startTime }?.reversed()
                ?: ArrayList<ThirdPartyChannelEvent>()
            // If the clip is not in the list, indexOf gives -1, so next is disabled and previous
            // is enabled whenever the list is not empty.
            val currentIndex = sortedEvents.indexOf(clip)
            nextButton?.let {
                if (currentIndex - 1 < 0) {
                    nextButton?.setBackgroundResource(R.drawable.rounded_disabled_background)
                    nextButton?.isEnabled = false
                } else {
                    nextButton?.setBackgroundResource(R.drawable.blue_button)
                    nextButton?.isEnabled = true
                }
            }
            prevButton?.let {
                if (currentIndex + 1 >= sortedEvents.size) {
                    prevButton?.setBackgroundResource(R.drawable.rounded_disabled_background)
                    prevButton?.isEnabled = false
                } else {
                    prevButton?.setBackgroundResource(R.drawable.blue_button)
                    prevButton?.isEnabled = true
                }
            }
        }

        fun toNext() {
            // A channel with no entry in channelEvents throws here.
            val events = SharedVideoManager.channelEvents[clip?.videoChannelId]
                ?: throw NullPointerException()
            // This steps back one place in the stored list, not the sorted one, so it matches the
            // button states only if that list is already newest first.
            val index = events.indexOf(clip) - 1
            if (index >= 0) {
                clip = events[index]
                // CLOSED tells onPlayEnd to start the new clip once the stream closes.
                state = State.CLOSED
                stream.Close()
            }
        }

        fun toPrevious() {
            val events = SharedVideoManager.channelEvents[clip?.videoChannelId]
                ?: throw NullPointerException()
            // Moves one place forward, toward older clips in a newest-first list; at the last
            // entry nothing changes.
            val index = events.indexOf(clip) + 1
            if (index < events.size) {
                clip = events[index]
                state = State.CLOSED
                stream.Close()
            }
        }
    }
}
