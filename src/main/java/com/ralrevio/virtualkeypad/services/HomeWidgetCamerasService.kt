package com.ralrevio.virtualkeypad.services

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.RemoteViews
import android.widget.RemoteViewsService

import com.ralrevio.virtualkeypad.ErrorHandler
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.api.API
import com.ralrevio.virtualkeypad.api.APIError
import com.ralrevio.virtualkeypad.helpers.DefaultLevel
import com.ralrevio.virtualkeypad.helpers.ErrorHelper
import com.ralrevio.virtualkeypad.helpers.ErrorLevel
import com.ralrevio.virtualkeypad.managers.VideoManager
import com.ralrevio.virtualkeypad.managers.WidgetManager
import com.ralrevio.virtualkeypad.models.video_models.VideoChannel
import com.ralrevio.virtualkeypad.receivers.CamerasWidgetProvider

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * Gets a list of widget channels and creates a view for each channel.
 *
 * If a saved snapshot already exists in private storage for a channel, it is used instead of
 * re-retrieving the snapshot. All saved snapshots are cleared when the widget list is refreshed.
 */
class HomeWidgetCamerasService: RemoteViewsService(), ErrorHandler {
    override var errorLevel: ErrorLevel = DefaultLevel()
    override var localScope: CoroutineScope? = null
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        return HomeWidgetCamerasViewsFactory(intent)
    }

    inner class HomeWidgetCamerasViewsFactory(intent: Intent): RemoteViewsFactory {
        var mAppWidgetId = 0
        var channels: List<VideoChannel> = ArrayList()

        init {
            // Falls back to INVALID_APPWIDGET_ID when the intent carries no widget id.
            mAppWidgetId = intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID
            )
        }


        override fun onCreate() {
            // Reads the stored widget channels without a network fetch. onDataSetChanged does the
            // full refresh.
            channels = WidgetManager.getWidgetChannels(WidgetManager.getSystemId())
        }

        override fun onDataSetChanged() {
            updateChannels()
        }

        override fun onDestroy() {}

        override fun getCount() = channels.size

        override fun getViewAt(position: Int): RemoteViews? {

            // position will always range from 0 to getCount() - 1.
            if (position >= count) return null

            // We construct a remote views item based on our widget item xml file, and set the
            // text based on the position.
            val channel = channels[position]

            val rv = RemoteViews(packageName, R.layout.partial_widget_camera)

            rv.setTextViewText(R.id.name, channel.name)
            rv.setImageViewResource(R.id.icon, R.drawable.black_placeholder)

            // Update widgets with snapshot or error image
            if (channel.isAvailable) {
                // A cached file written under getFileName is reused until updateChannels clears
                // it, so views built after a refresh fetch fresh snapshots.
                val file = getFileStreamPath(getFileName(channel))
                val bm = when {
                    file.exists() -> BitmapFactory.decodeFile(file.absolutePath)
                    else -> runBlocking {
                        try {
                            // A null snapshotUrl is requested as an empty string. Any failure,
                            // network or decode, yields null and shows the error image.
                            val b = API.getBytes(channel.snapshotUrl ?: "", HashMap()).await().data
                            BitmapFactory.decodeByteArray(b, 0, b.size)
                        } catch(e: Throwable) { null }
                    }
                }

                // decodeFile and decodeByteArray return null for undecodable data, so a corrupt
                // cached file also falls back to the error image.
                if (bm != null) rv.setImageViewBitmap(R.id.icon, bm)
                else rv.setImageViewResource(R.id.icon, R.drawable.unable_to_load_image)
            } else {
                rv.setImageViewResource(R.id.icon, R.drawable.unable_to_load_image)
            }

            // Create intents so clicking on a widget will open up view
            val fillInIntent = Intent()
            fillInIntent.putExtra(CamerasWidgetProvider.WIDGET_CAMERA_NAME_KEY, channel.name)
            fillInIntent.putExtra(CamerasWidgetProvider.WIDGET_CAMERA_ID_KEY, channel.id)
            fillInIntent.putExtra(CamerasWidgetProvider.VIEW_ACTION, true)

            // Android merges these extras into the collection's pending intent template, so
            // CamerasWidgetProvider receives the channel name and id.
            rv.setOnClickFillInIntent(R.id.root, fillInIntent)

            return rv
        }

        override fun getLoadingView(): RemoteViews? { return null }

        override fun getViewTypeCount(): Int = 1

        /**
         * Ids are list positions, so an item's id changes when the channel list is reordered.
         */
        override fun getItemId(position: Int) = position.toLong()

        override fun hasStableIds(): Boolean = false

        fun updateChannels() {
            localScope = CoroutineScope(Dispatchers.IO)

            // Clearing before the fetch means no snapshot survives a refresh, even if the channel
            // fetch then fails.
            clearSnapshots(this@HomeWidgetCamerasService)

            val systemId = WidgetManager.getSystemId()
            val refresh = bkgTryTo {
                try {
                    VideoManager.getChannels(systemId, true)

                    // The list is replaced only after getChannels succeeds. On APIError the
                    // previous channels stay in place.
                    channels = WidgetManager.getWidgetChannels(systemId)

                    VideoManager.channelPromises.clear()
                    VideoManager.devicePromises.clear()
                } catch(e: APIError) {
                    ErrorHelper.report(e)
                }
            }
            // Wait for the refresh so the host reads the updated list.
            runBlocking { refresh?.join() }
        }
    }

    fun saveToFile(channel: VideoChannel, snapshot: Bitmap) {
        try {
            val file = openFileOutput(getFileName(channel), Context.MODE_PRIVATE)
            snapshot.compress(Bitmap.CompressFormat.PNG, 100, file)
            file.close()
        } catch (ioe: IOException) {
            ErrorHelper.report("Camera Widget", ioe)
        }
    }

    fun getFileName(channel: VideoChannel): String {
        // For channel id 42 this gives "42_Snapshot.png", the pattern clearSnapshots deletes by.
        return "${channel.id}_Snapshot.png"
    }

    companion object {
        /**
         * Matches any name containing "_Snapshot", e.g. "42_Snapshot.png" from getFileName.
         */
        fun clearSnapshots(context: Context) {
            // Only delete image files (other file prefs need to be retained)
            context.fileList().forEach { f -> if (f.contains("_Snapshot")) context.deleteFile(f) }
        }
    }
}
