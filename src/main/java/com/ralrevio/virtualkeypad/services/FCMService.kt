/*
 * Turns Firebase Cloud Messaging data pushes into local notifications. onMessageReceived reads the
 * data map and picks a Categories entry by "notification_category" to get a channel. It then
 * adjusts the request code, sound, tap intent and channel for doorbell, sensor-activity, geofence,
 * burglary and Ring video pushes. When "image_url" is present, a DownloadTask subclass fetches the
 * bitmap off the main thread and its onPostExecute calls the companion notify; otherwise notify is
 * called straight away. On API 26+ the establish* functions must have created the channels before
 * notify posts to them.
 */
package com.ralrevio.virtualkeypad.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.util.Log
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.ralrevio.virtualkeypad.HikDoorbellViewActivity
import com.ralrevio.virtualkeypad.MenuActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.RingDoorbellLiveViewActivity
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.api.API
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.managers.LoginManager
import com.ralrevio.virtualkeypad.managers.MobileDeviceManager
import com.ralrevio.virtualkeypad.models.MobileDeviceFeature
import com.ralrevio.virtualkeypad.receivers.SnoozeNotificationsReceiver
import com.ralrevio.virtualkeypad.receivers.SplashReceiver
import com.ralrevio.virtualkeypad.tabs.HikvisionDoorbellTab
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.util.Random

import kotlinx.coroutines.runBlocking

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

class FCMService : FirebaseMessagingService() {

    /**
     * Called when Firebase issues a new token; the device registration is redone so the server can
     * keep reaching this install.
     */
    override fun onNewToken(token: String) {
        // runBlocking holds the calling thread until registration finishes; an exception is logged
        // and swallowed, so nothing here tries again.
        runBlocking {
            try {
                MobileDeviceManager.register(true)
            } catch (ex: Exception) {
                Logger.log(Logger.Level.ERROR, TAG, ex.message, ex)
            }
        }
    }

    @SuppressWarnings("LogNotTimber")
    override fun onMessageReceived(message: RemoteMessage) {
        message?.let { remoteMessage ->
            remoteMessage.data?.let { extras ->
                for (key in extras.keys) {
                    val value = extras[key]
                    Log.i(TAG, "$key, $value, " + value?.javaClass?.name)
                }

                Logger.log(Logger.Level.DEBUG, TAG, "Priority ${remoteMessage.priority}")
                Logger.log(Logger.Level.DEBUG, TAG, "Original Priority ${remoteMessage.originalPriority}")
                Logger.log(Logger.Level.DEBUG, TAG, "Sent Time    ${DateTime(remoteMessage.sentTime).withZone(DateTimeZone.getDefault())}")
                Logger.log(Logger.Level.DEBUG, TAG, "Current Time ${DateTime().withZone(DateTimeZone.getDefault())}")

                // Example: "vk:sensor_activity" picks VK_SENSOR_ACTIVITY and NOTICE_ID; a missing
                // or unmatched value picks UNKNOWN, which also resolves to NOTICE_ID.
                val category = Categories.values().firstOrNull { it.identifier == extras["notification_category"] } ?: Categories.UNKNOWN
                var channel = category.getChannel(extras)

                var sound: Uri? = null
                var bequeathIntent: Intent? = null
                // Default used both as the PendingIntent request code and as the notification id,
                // so pushes that keep it replace each other's notification instead of stacking.
                var requestCode = 1795832326
                var autoCancel = false
                var title = getString(R.string.app_name)
                var snoozeOptions: MutableList<MobileDeviceFeature.SnoozeOptions> = mutableListOf()
                // A push without "message" is dropped: the non-local return leaves
                // onMessageReceived before anything is posted.
                val message = extras["message"] ?: run {
                    Log.e(TAG, "Push was missing message")
                    return
                }
                val context: Context = this

                // Default tap action: a broadcast to SplashReceiver carrying the notification id;
                // the branches below may replace it.
                bequeathIntent = Intent(context, SplashReceiver::class.java)
                bequeathIntent.putExtra("notificationId", requestCode)
                // With flags 0, an existing PendingIntent with the same request code and an equal
                // intent is returned as is, with its earlier extras kept.
                var pendingIntent: PendingIntent = PendingIntent.getBroadcast(context, requestCode, bequeathIntent, 0)
                var bigTextNotificationStyle: NotificationCompat.Style = NotificationCompat.BigTextStyle().bigText(message)

                when (category) {
                    Categories.HIKVISION_DOORBELL -> {
                        // Upper-cased so "ring" and "RING" both match.
                        val eventType = extras["event_type"]?.toUpperCase()
                        when (eventType) {
                            "RING" -> {
                                autoCancel = true
                                // nextInt(Int.MAX_VALUE) gives 0..Int.MAX_VALUE-1, so adding 1
                                // yields 1..Int.MAX_VALUE without overflow; each ring gets its own
                                // notification id.
                                requestCode = Random().nextInt(Int.MAX_VALUE) + 1
                                sound = Uri.parse("android.resource://" + context.packageName + "/" + R.raw.dmp_doorbell_ring)
                                val serialNum = extras["serial_number"] ?: ""
                                // Tapping opens the doorbell view directly; CLEAR_TASK drops any
                                // activities already in the app's task.
                                bequeathIntent = Intent(context, HikDoorbellViewActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                bequeathIntent.apply {
                                    putExtra("serial_number", serialNum)
                                    putExtra("control_system_id", extras["control_system_id"])
                                    putExtra("from_push", true)
                                    // An absent "control_system_id" puts a null "SYSTEM_ID" extra.
                                    val controlSystemId = extras["control_system_id"]?.let { Integer.parseInt(it) }
                                    putExtra("do_bequeath", true)
                                    putExtra(MenuActivity.PRESET_TAB_KEY, HikvisionDoorbellTab.key())
                                    putExtra("SYSTEM_ID", controlSystemId)
                                }
                                // CANCEL_CURRENT voids any earlier PendingIntent with this request
                                // code, and ONE_SHOT lets this one fire only once.
                                pendingIntent = PendingIntent.getActivity(context, requestCode, bequeathIntent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_CANCEL_CURRENT)
                                if (extras.containsKey("image_url")) {
                                    val imageUrl = extras["image_url"]
                                    // The picture task downloads, caches and posts with the custom
                                    // image layout; the return skips every check below, so the
                                    // geofence and burglary overrides never apply to it. Without
                                    // "image_url", control falls through with this intent and
                                    // sound kept.
                                    HikDoorbellPictureTask(serialNum, context, category.getChannel(extras), title, message, requestCode, pendingIntent, sound, autoCancel).execute(imageUrl)
                                    return
                                }
                            }
                            "MOTION" -> {
                                autoCancel = true
                                requestCode = Random().nextInt(Int.MAX_VALUE) + 1
                                sound = Uri.parse("android.resource://" + context.packageName + "/" + R.raw.dmp_doorbell_motion)
                                val controlSystemId = extras["control_system_id"]?.let { Integer.parseInt(it) }
                                // Motion keeps the SplashReceiver broadcast from above and adds
                                // extras to it, rather than opening the activity.
                                bequeathIntent.putExtra("do_bequeath", true)
                                bequeathIntent.putExtra(MenuActivity.PRESET_TAB_KEY, HikvisionDoorbellTab.key())
                                bequeathIntent.putExtra("SYSTEM_ID", controlSystemId)
                                bequeathIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                bequeathIntent.putExtra("notificationId", requestCode)
                                // Rebuilt so the broadcast uses the new random request code and
                                // its updated notificationId.
                                pendingIntent = PendingIntent.getBroadcast(context, requestCode, bequeathIntent, 0)
                                if (extras.containsKey("image_url")) {
                                    val imageUrl = extras["image_url"]
                                    val serialNum = extras["serial_number"] ?: ""
                                    HikDoorbellPictureTask(serialNum, context, category.getChannel(extras), title, message, requestCode, pendingIntent, sound, autoCancel).execute(imageUrl)
                                    return
                                }
                            }
                            else -> autoCancel = true
                        }
                    }

                    Categories.VK_SENSOR_ACTIVITY -> {
                        autoCancel = true
                        // Only sensor-activity pushes get snooze buttons; the list reaches notify
                        // below.
                        snoozeOptions.add(MobileDeviceFeature.SnoozeOptions.THIRTY_MIN)
                        snoozeOptions.add(MobileDeviceFeature.SnoozeOptions.TWO_HOURS)
                    }
                    else -> {}
                }

                // Any message containing "geofence", in any case, moves to the geofence channel
                // whatever its category, and gets a fresh id.
                if (message.toLowerCase().contains("geofence")) {
                    requestCode = Random().nextInt(Int.MAX_VALUE) + 1
                    channel = GEOFENCE_ID
                    bequeathIntent?.let {
                        // Only a tap intent still aimed at SplashReceiver is rebuilt with the new
                        // id; an activity intent keeps its PendingIntent.
                        if (it.component?.className == SplashReceiver::class.java.name) {
                            it.putExtra("notificationId", requestCode)
                            pendingIntent = PendingIntent.getBroadcast(context, requestCode, it, 0)
                        }
                    }
                }
                // Checked after the geofence test, so a message matching both ends up on the
                // burglary channel; without "account_number" it is not treated as a burglary.
                if (message.toLowerCase().contains("**burglary alarm**") && extras.containsKey("account_number")) {

                    requestCode = Random().nextInt(Int.MAX_VALUE) + 1
                    bigTextNotificationStyle = NotificationCompat.BigTextStyle().bigText(message)
                    channel = BURG_ID
                    // A non-numeric account number throws NumberFormatException out of this
                    // method.
                    val account = Integer.parseInt(extras["account_number"] ?: "0")
                    val name = extras["system_name"] ?: ""
                    bequeathIntent = Intent(context, SplashReceiver::class.java).apply {
                        putExtra("burgAccount", account)
                        putExtra("burgName", name)
                        putExtra("notificationId", requestCode)
                        putExtra("burgMessage", message)
                        putExtra("do_bequeath", true)
                    }
                    pendingIntent = PendingIntent.getBroadcast(context, requestCode, bequeathIntent, 0)
                    // Also tells any registered in-app receiver about the alarm at once, without
                    // the user tapping the notification.
                    sendBroadcast(Intent(MenuActivity.BURGLARY_ALARM_ACTION).apply {
                        putExtra("burgAccount", account)
                        putExtra("burgName", name)
                        putExtra("burgMessage", message)
                    })
                } else if (extras.containsKey("video_device_id") && extras.containsKey("device_manufacturer")) {
                    autoCancel = true
                    requestCode = Random().nextInt(Int.MAX_VALUE) + 1
                    val videoDeviceId = extras["video_device_id"]?.let { Integer.parseInt(it) }
                    val deviceManufacturer = extras["device_manufacturer"]
                    val controlSystemId: Int? = extras["control_system_id"]?.let { Integer.parseInt(it) }
                    val eventType = extras["event_type"]

                    when (deviceManufacturer) {
                        "RING" -> {
                            // A Ring push arriving while logged out posts nothing.
                            if (!LoginManager.loggedIn) return

                            channel = CAMERA_ID
                            bigTextNotificationStyle = NotificationCompat.BigTextStyle().bigText(message)
                            bequeathIntent = Intent(context, RingDoorbellLiveViewActivity::class.java)
                            bequeathIntent.apply {
                                putExtra("video_device_id", videoDeviceId)
                                putExtra("push", true)
                                putExtra("control_system_id", controlSystemId)
                                setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            }
                            pendingIntent = PendingIntent.getActivity(context, requestCode, bequeathIntent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_CANCEL_CURRENT)

                            // An unknown event type leaves sound null, so notify falls back to the
                            // default notification sound.
                            when (eventType) {
                                "RING" -> sound = Uri.parse("android.resource://" + context.packageName + "/" + R.raw.ring)
                                "MOTION" -> sound = Uri.parse("android.resource://" + context.packageName + "/" + R.raw.motion)
                                else -> Log.e("Receiver", "Unknown video device event type $eventType")
                            }
                        }
                        else -> {
                            // Any other manufacturer drops the push without a notification.
                            Log.e("Receiver", "Unknown video device manufacturer $deviceManufacturer")
                            return
                        }
                    }
                }
                if (extras.containsKey("image_url")) {
                    val imageUrl = extras["image_url"]
                    // Anonymous subclass so the snooze options, which DownloadTask does not carry,
                    // reach notify once the image arrives.
                    object : DownloadTask(context, channel, title, message, requestCode, pendingIntent, bigTextNotificationStyle, sound, autoCancel) {
                        override fun onPostExecute(result: Bitmap?) {
                            notify(reference.get(), channelId, title, message, messageId, pendingIntent, style, soundUri, autoCancel, largeIcon = result, snoozeActions = snoozeOptions)
                        }
                    }.execute(imageUrl)
                } else {
                    // No image: post right away with the values chosen above.
                    notify(context, channel, title, message, requestCode, pendingIntent, bigTextNotificationStyle, sound, autoCancel, snoozeActions = snoozeOptions)
                }
            }
        }
    }

    /**
     * Holds everything notify needs, downloads an image in doInBackground and posts in
     * onPostExecute on the main thread. Subclasses change the style or the posting.
     */
    open class DownloadTask(
            context: Context,
            val channelId: String,
            val title: String,
            val message: String?,
            val messageId: Int,
            val pendingIntent: PendingIntent,
            val style: NotificationCompat.Style,
            val soundUri: Uri?,
            val autoCancel: Boolean
    )
        : AsyncTask<String, Any, Bitmap?>() {

        /**
         * Weak, so a pending download does not keep the service alive; if it is cleared, notify
         * falls back to the application instance.
         */
        val reference: WeakReference<Context> = WeakReference(context)

        @Suppress("TooGenericExceptionCaught")
        override fun doInBackground(vararg params: String): Bitmap? {
            // Stays null on any failure, so the notification is still posted, just without an
            // image.
            var bm: Bitmap? = null
            // Blocks the background thread until the deferred response completes; any exception,
            // including one for missing params, is swallowed.
            runBlocking {
                try {
                    val url = params[0]
                    val headers: MutableMap<String, String> = HashMap()
                    val responseDeferred = API.getBytes(url, headers)
                    val response = responseDeferred.await()
                    val bytes: ByteArray = response.data
                    // decodeByteArray returns null for bytes that are not a decodable image.
                    bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.count())
                } catch (ignored: Exception) {
                }
            }
            return bm
        }

        override fun onPostExecute(result: Bitmap?) {
            // The bitmap becomes the large icon; with a null result none is set.
            notify(reference.get(), channelId, title, message, messageId, pendingIntent, style, soundUri, autoCancel, largeIcon = result)
        }
    }

    /**
     * Fixes the style to BigPictureStyle and posts through the custom image layout path of notify.
     */
    open class BigPictureTask(
            context: Context,
            channelId: String,
            title: String,
            message: String?,
            messageId: Int,
            pendingIntent: PendingIntent,
            soundUri: Uri?,
            autoCancel: Boolean
    )
        : DownloadTask(context, channelId, title, message, messageId, pendingIntent, NotificationCompat.BigPictureStyle(), soundUri, autoCancel) {

        override fun onPostExecute(result: Bitmap?) {
            (style as NotificationCompat.BigPictureStyle).bigPicture(result)
            // With useCustomImageLayout, notify builds both the collapsed and expanded views from
            // this bitmap and applies its own decorated style.
            notify(reference.get(), channelId, title, message, messageId, pendingIntent, style, soundUri, autoCancel, largeIcon = result, useCustomImageLayout = true)
        }
    }

    /**
     * Doorbell variant that also writes the downloaded image to a file keyed by serial number.
     */
    class HikDoorbellPictureTask(
            val serialNum: String,
            context: Context,
            channelId: String,
            title: String,
            message: String?,
            messageId: Int,
            pendingIntent: PendingIntent,
            soundUri: Uri?,
            autoCancel: Boolean
    )
        : BigPictureTask(context, channelId, title, message, messageId, pendingIntent, soundUri, autoCancel) {

        @SuppressWarnings("TooGenericExceptionCaught")
        override fun doInBackground(vararg params: String): Bitmap? {
            // Downloads through the base class first; a null result skips the file write below.
            val result = super.doInBackground(*params)
            try {
                val imageFile = File(HikvisionDoorbellTab.getFilePath(reference.get(), serialNum))
                // use closes the stream even if compress throws.
                result?.let { bm -> FileOutputStream(imageFile).use { bm.compress(Bitmap.CompressFormat.PNG, 50, it) } }
            } catch (e: Exception) {
                // A failed save is only logged; the bitmap is still returned, so the notification
                // is posted either way.
                Logger.log(Logger.Level.ERROR, TAG, e.message, e)
            }
            return result
        }
    }

    /**
     * identifier is matched against the push's "notification_category"; a null channelId leaves
     * the entry to compute its channel from the extras.
     */
    enum class Categories(val identifier: String, private val channelId: String?) {
        VK_ALARM("vk:alarm", NOTICE_ID),
        VK_ALARM_BURGLARY_ALARM("vk:alarm:burglary_alarm", BURG_ID),
        VK_ARM_DISARM("vk:arm_disarm", NOTICE_ID),
        VK_SENSOR_ACTIVITY("vk:sensor_activity", NOTICE_ID),
        VK_TROUBLE("vk:trouble", NOTICE_ID),
        VK_TRAFFIC_COUNT("vk:traffic_count", NOTICE_ID),
        VK_ENTRY_DELAY_START("vk:entry_delay_start", NOTICE_ID),
        RING_ALERT("ring", CAMERA_ID),
        GEOFENCE("geofence", GEOFENCE_ID),
        VK_LOCKDOWN("vk:lockdown", NOTICE_ID),
        VK_DOOR_ACCESS("vk:door_access", NOTICE_ID),
        /**
         * "motion" in any case picks the motion channel; every other event type, or none, picks
         * the ring channel.
         */
        HIKVISION_DOORBELL("hikvision:doorbell", null) {
            override fun getChannel(extras: Map<String, String>): String {
                return when (extras["event_type"]?.toUpperCase()) {
                    "MOTION" -> DMP_DOORBELL_MOTION_ID
                    else -> DMP_DOORBELL_RING_ID
                }
            }
        },
        SITE_ALARM("site_push:alarm", NOTICE_ID),
        SITE_DOOR_ACCESS("site_push:door_access", NOTICE_ID),
        SITE_DOOR_PROPPED("site_push:door_propped", NOTICE_ID),
        SITE_LOCKDOWN("site_push:lockdown", NOTICE_ID),
        SITE_DOOR_FORCED_OPEN("site_push:real_time_status:door_forced_open", NOTICE_ID),
        SITE_SYSTEM_MESSAGE("site_push:system_message", NOTICE_ID),
        /**
         * Fallback entry chosen by firstOrNull's default in onMessageReceived when nothing else
         * matches.
         */
        UNKNOWN("", NOTICE_ID)
        ;

        /**
         * Fixed channel of the entry, NOTICE_ID when it has none.
         */
        open fun getChannel(extras: Map<String, String>): String = channelId ?: NOTICE_ID
    }

    /**
     * Channel ids are the keys Android stores channels under; changing one makes a new channel and
     * leaves the old one, with the user's settings, behind.
     */
    companion object {
        val GEOFENCE_ID = "01e741ee-ee1b-4eba-9d8c-e5dbbf717a68"
        val BURG_ID = "dc38d93c-d9e0-46aa-b385-39e4b174cecd"
        val NOTICE_ID = "2030edc6-a6aa-449a-8c17-aa534073c96d"
        val CAMERA_ID = "042d50ac-9ff5-48e3-b223-6c85809e18c3"
        val UNIKEY_ID = "5fd8f60e-54ef-11eb-ae93-0242ac130002"
        val DMP_DOORBELL_RING_ID = "8edc353d-3307-4806-b942-13463e11ce92"
        val DMP_DOORBELL_MOTION_ID = "72c425c5-a145-4ecf-89bd-0dc1edf12e35"
        val TAG = "PushReceiver"

        /**
         * Creates four channels on API 26+; below that channels do not exist and the builder's
         * channel id has no effect. Recreating an existing id leaves importance the user changed
         * as it is.
         */
        fun establishChannels(context: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val manager = context.getSystemService(NotificationManager::class.java)

                val geofenceChannel = NotificationChannel(GEOFENCE_ID, context.getString(R.string.geofence_notifications), NotificationManager.IMPORTANCE_DEFAULT)
                manager?.createNotificationChannel(geofenceChannel)

                val burgChannel = NotificationChannel(BURG_ID, context.getString(R.string.burglary_notifications), NotificationManager.IMPORTANCE_HIGH)
                manager?.createNotificationChannel(burgChannel)

                val noticeChannel = NotificationChannel(NOTICE_ID, context.getString(R.string.notice_notifications), NotificationManager.IMPORTANCE_DEFAULT)
                manager?.createNotificationChannel(noticeChannel)

                val cameraChannel = NotificationChannel(CAMERA_ID, context.getString(R.string.camera_notifications), NotificationManager.IMPORTANCE_HIGH)
                manager?.createNotificationChannel(cameraChannel)
            }
        }

        /**
         * Separate low-importance channel, made only when this function is called.
         */
        fun establishUnikeyChannel(context: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val manager = context.getSystemService(NotificationManager::class.java)

                val unikeyChannel = NotificationChannel(UNIKEY_ID, context.getString(R.string.unikey_notifications), NotificationManager.IMPORTANCE_LOW)
                manager?.createNotificationChannel(unikeyChannel)
            }
        }

        fun establishDMPDoorbellChannels(context: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val manager = context.getSystemService(NotificationManager::class.java)

                // On API 26+ a channel's own sound is played and the builder's setSound is
                // ignored, so doorbell sounds are set on the channels here.
                val audioAttributes = AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .build()

                val motionChannel = NotificationChannel(DMP_DOORBELL_MOTION_ID, context.getString(R.string.dmp_doorbell_motion), NotificationManager.IMPORTANCE_HIGH)
                motionChannel.setSound(Uri.parse("android.resource://" + context.packageName + "/" + R.raw.dmp_doorbell_motion), audioAttributes)
                manager?.createNotificationChannel(motionChannel)

                val ringChannel = NotificationChannel(DMP_DOORBELL_RING_ID, context.getString(R.string.dmp_doorbell_ring), NotificationManager.IMPORTANCE_HIGH)
                ringChannel.setSound(Uri.parse("android.resource://" + context.packageName + "/" + R.raw.dmp_doorbell_ring), audioAttributes)
                manager?.createNotificationChannel(ringChannel)
            }
        }

        /**
         * Single posting point used by the direct path and every download task.
         */
        @SuppressWarnings("LongParameterList")
        fun notify(
                context: Context?,
                channelId: String,
                title: String,
                message: String?,
                id: Int,
                contentIntent: PendingIntent,
                style: NotificationCompat.Style,
                sound: Uri?,
                autoCancel: Boolean,
                largeIcon: Bitmap? = null,
                snoozeActions: List<MobileDeviceFeature.SnoozeOptions> = mutableListOf(),
                useCustomImageLayout: Boolean = false
        ) {
            Logger.log(Logger.Level.DEBUG, TAG, "Begin Notify")

            // A null context, such as a cleared weak reference, falls back to the application
            // instance.
            val activeContext: Context = context ?: VirtualKeypadApplication.getInstance()

            val notificationManager = NotificationManagerCompat.from(activeContext)
            val builder = NotificationCompat.Builder(activeContext, channelId)

            // Priority matters only below API 26; on newer versions the channel's importance
            // governs.
            val priority =
                if (channelId == BURG_ID || channelId == CAMERA_ID) {
                    NotificationCompat.PRIORITY_HIGH
                } else {
                    @Suppress("DEPRECATION")
                    NotificationCompat.PRIORITY_DEFAULT
                }

            // Vibration and lights use system defaults; sound is set separately below.
            @Suppress("DEPRECATION")
            builder
                .setContentTitle(title)
                .setPriority(priority)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE or NotificationCompat.DEFAULT_LIGHTS)
                .setContentText(message)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentIntent(contentIntent)
                .setAutoCancel(autoCancel)

            // Custom path: the collapsed view shows the bitmap as an icon and the expanded view as
            // a big picture; the passed style is not applied on this path.
            if (useCustomImageLayout) {
                val imageExpandedLayout = RemoteViews(activeContext.packageName, R.layout.notification_expanded_layout)
                val notificationLayout = RemoteViews(activeContext.packageName, R.layout.notification_layout)
                notificationLayout.setTextViewText(R.id.title, title)
                notificationLayout.setTextViewText(R.id.message, message)
                notificationLayout.setImageViewBitmap(R.id.big_icon, largeIcon)
                imageExpandedLayout.setTextViewText(R.id.title, title)
                imageExpandedLayout.setTextViewText(R.id.message, message)
                imageExpandedLayout.setImageViewBitmap(R.id.big_picture, largeIcon)
                builder.setCustomContentView(notificationLayout)
                builder.setCustomBigContentView(imageExpandedLayout)
                builder.setStyle(NotificationCompat.DecoratedCustomViewStyle())
            } else {
                builder.setStyle(style)
                if (largeIcon != null) {
                    builder.setLargeIcon(largeIcon)
                }
            }
            // One action per snooze option, labelled by the option; the duration passed is
            // quantifier times secondsMultiplier, e.g. 2 and 3 give 6.
            for (snooseOption in snoozeActions) {
                builder.addAction(0, snooseOption.formatSnoozeOption(activeContext, true), getSnoozeIntent(activeContext, id, snooseOption.quantifier * snooseOption.secondsMultiplier))
            }
            // Burglary notifications get the alarm category.
            if (channelId == BURG_ID) {
                builder.setCategory(NotificationCompat.CATEGORY_ALARM)
            }
            // A null sound falls back to the device's default notification sound.
            builder.setSound(sound ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))

            // Posting with an id already shown replaces that notification.
            notificationManager.notify(id, builder.build())
            Logger.log(Logger.Level.DEBUG, TAG, "Notify")
        }

        /**
         * Uses the notification id as the request code, so buttons of different notifications do
         * not share a PendingIntent; FLAG_UPDATE_CURRENT refreshes the extras of a matching one.
         */
        private fun getSnoozeIntent(context: Context, notificationId: Int, snoozeTimeMS: Int = 0): PendingIntent {
            return PendingIntent.getBroadcast(
                context,
                notificationId,
                Intent(context, SnoozeNotificationsReceiver::class.java).apply {
                    // Each duration's own action, so one option's PendingIntent does not replace another's extras.
                    action = "snooze_$snoozeTimeMS"
                    // A zero duration puts no "snooze_duration" extra on the intent.
                    if (snoozeTimeMS > 0) {
                        putExtra("snooze_duration", snoozeTimeMS)
                    }
                    // Tells the receiver which notification the button belongs to.
                    putExtra("notificationId", notificationId)
                },
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
    }
}
