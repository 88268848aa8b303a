/*
 * Saves downloaded media into the shared gallery, posts a notification that opens it, and decodes
 * images from content URIs into screen-sized, upright bitmaps. addVideoMedia inserts through
 * MediaStore on Android 10 and later, or else falls back to copyFileToGallery, which copies into
 * the app's Pictures album behind a storage-permission request. Both paths end in notifyDownload.
 * The load overloads reduce an Activity or DisplayMetrics to a width and height, read the image
 * into memory once, size the decode with getSampleSize and turn it with getRotatedBitmap.
 */
package com.ralrevio.virtualkeypad.helpers

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.DisplayMetrics

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.helpers.interfaces.PermissionRequirer
import com.ralrevio.virtualkeypad.services.FCMService

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Random

import org.apache.commons.io.FileUtils
import org.apache.commons.io.IOUtils

object ImageFileHelper
{
	// The folder sits under the public Pictures directory and is named by the app_name string. It
	// is recomputed on every access and created with mkdirs when missing, so callers can write
	// into it at once.
	val album: File
        get()
        {
            val albumName = VirtualKeypadApplication.instance.getString(R.string.app_name)

            val album = File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), albumName)

            if (!album.exists())
            {
                album.mkdirs()
            }

            return album
        }



	fun copyFileToGallery(dependent: PermissionRequirer, file: File)
	{
		// The copy and the registration run inside the block handed to dependent.require, together
		// with the write-storage permission.
		dependent.require(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
			val album = ImageFileHelper.album
			// The copy keeps the source's name, so copying a file with the same name again
			// overwrites the earlier copy in the album.
			val newFile = File(album, file.name)
			newFile.createNewFile()

			FileUtils.copyFile(file, newFile)

			// The row's DATA column points MediaStore at the new path, and the scan broadcast that
			// follows asks the media scanner to index the same file.
			val values = ContentValues()
			values.put(MediaStore.Images.Media.MIME_TYPE, "video/*")
			values.put(MediaStore.MediaColumns.DATA, newFile.absolutePath)
			VirtualKeypadApplication.instance.contentResolver.insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)

			val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
			val contentUri = Uri.fromFile(newFile)
			mediaScanIntent.data = contentUri
			VirtualKeypadApplication.instance.sendBroadcast(mediaScanIntent)


			// The notification opens the source file through a content URI. Its authority must
			// match a FileProvider registered as the package name plus ".fileprovider".
			val fileUri = FileProvider.getUriForFile(
					VirtualKeypadApplication.instance,
					VirtualKeypadApplication.instance.packageName + ".fileprovider",
					file)

			notifyDownload(fileUri)
		}
	}


	fun notifyDownload(uri: Uri)
	{
		val builder = NotificationCompat.Builder(VirtualKeypadApplication.instance,
		                                         FCMService.CAMERA_ID)
		val notificationManager = NotificationManagerCompat.from(VirtualKeypadApplication.instance)
		// A random id usually gives each download its own notification instead of replacing the
		// previous one.
		val id = Random().nextInt()

		val notifyIntent = Intent(Intent.ACTION_VIEW, uri)
		notifyIntent.setDataAndType(uri, "video/*")
		// The grant flags let the viewing app open the content URI. NEW_TASK is needed because the
		// activity is started from the application context.
		notifyIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
		val pendingNotifyIntent = PendingIntent.getActivity(VirtualKeypadApplication.instance,
		                                                    0, notifyIntent, 0)

		builder.setContentTitle(VirtualKeypadApplication.instance.getString(R.string.app_name))
				.setContentText(VirtualKeypadApplication.instance.getString(R.string.downloaded_to_gallery))
				.setSmallIcon(R.drawable.notification_icon)
				.setContentIntent(pendingNotifyIntent)
				.setAutoCancel(true)

		notificationManager.notify(id, builder.build())
	}


	fun addVideoMedia(dependent: PermissionRequirer, file: File)
	{
		// API 29 (Android 10) and later writes through MediaStore without a file path; older
		// versions go through copyFileToGallery.
		val mediaStoreAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q


		//todo handle storage permission when adding a video
		if(mediaStoreAvailable)
		{
			val values = ContentValues().apply()
			{
				put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
				put(MediaStore.MediaColumns.MIME_TYPE, "video/*")
			}

			val collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
			val resolver = VirtualKeypadApplication.instance.contentResolver

			// A null insert result becomes an IOException that propagates to the caller.
			val itemUri = resolver.insert(collection, values) ?: throw IOException(
					"Failed to create new MediaStore record.")

			// If no descriptor comes back, the block is skipped and no notification is posted; use
			// closes the descriptor afterwards.
			resolver.openFileDescriptor(itemUri, "w")?.use()
			{
				val outStream = FileOutputStream(it.fileDescriptor)
				val inStream = file.inputStream()
				outStream.write(IOUtils.toByteArray(inStream))
				outStream.close()
				inStream.close()

				notifyDownload(itemUri)
			}

			values.clear()
		}
		else
		{
			copyFileToGallery(dependent, file)
		}
	}


	fun load(imageUri: Uri?, activity: Activity): Bitmap
	{
		val displayMetrics = DisplayMetrics()
		@Suppress("deprecation")
		activity.windowManager.defaultDisplay.getMetrics(displayMetrics)

		return load(imageUri, activity.contentResolver, displayMetrics)
	}

	fun load(imageUri: Uri?, contentResolver: ContentResolver, d: DisplayMetrics): Bitmap
	{
		return load(imageUri, contentResolver, d.widthPixels, d.heightPixels)
	}

	fun load(imageUri: Uri?, contentResolver: ContentResolver, displayWidth: Int, displayHeight: Int): Bitmap
	{
		// The first decode only fills outWidth and outHeight, without allocating pixels.
		val options = BitmapFactory.Options().apply()
		{
			inJustDecodeBounds = true
		}
		
		try
		{
			// A null imageUri and a null stream both raise NullPointerException, which is caught
			// below and yields the unable_to_load_image drawable.
			val stream = contentResolver.openInputStream(imageUri!!) ?: throw NullPointerException()
			// The bytes are kept because they are decoded twice and also parsed for orientation,
			// which a single-use stream could not serve.
			val imageByteArray = stream.use { IOUtils.toByteArray(it) }
			BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.size, options)
			options.inJustDecodeBounds = false
			options.inSampleSize = getSampleSize(options, displayWidth, displayHeight)

			val orientation = ExifHelper.getOrientation(imageByteArray)

			val decodedBitmap = BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.size,
			                                                  options)

			return getRotatedBitmap(orientation, decodedBitmap)
		}
		catch (e: IOException)
		{
			return BitmapFactory.decodeResource(VirtualKeypadApplication.instance.resources,
			                                    R.drawable.unable_to_load_image)
		}
		catch (e: NullPointerException)
		{
			return BitmapFactory.decodeResource(VirtualKeypadApplication.instance.resources,
			                                    R.drawable.unable_to_load_image)
		}
	}

	// Returns the smallest power of two at which the image bounds fit within the display. Example:
	// a 4000x3000 image on a 1080x1920 display fails at 1 and at 2 (4000 > 2160), then passes at 4
	// (4000 <= 4320 and 3000 <= 7680), so 4 is returned.
	fun getSampleSize(options: BitmapFactory.Options, displayWidth: Int, displayHeight: Int): Int
	{
		// With a zero dimension the loop below could never finish, so no downsampling is done.
		if (displayWidth == 0 || displayHeight == 0)
		{
			return 1
		}
		
		var sampleSize = 1
		
		while (true)
		{
			if (options.outWidth <= displayWidth * sampleSize && options.outHeight <= displayHeight * sampleSize)
			{
				break
			}
			sampleSize *= 2
		}
		
		return sampleSize
	}

	// rotate is used as degrees. For 90 and 270 the bitmap turns about its centre, and
	// createBitmap sizes the result to the rotated bounds.
	fun getRotatedBitmap(rotate: Int, bitmap: Bitmap): Bitmap
	{
		val matrix = Matrix()

		if (rotate == 180)
		{
			//no pivot needed; createBitmap repositions the rotated result
			matrix.setRotate(rotate.toFloat())
		}
		else
		{
			matrix.setRotate(rotate.toFloat(), bitmap.width / 2f, bitmap.height / 2f)
		}

		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix,
		                           true)
	}
}
