/*
 * Encodes the first bitmap passed to execute as JPEG off the main thread, then hands the bytes to
 * a suspend callback launched in MainScope; with no callback set, the result is dropped.
 */
package com.ralrevio.virtualkeypad.helpers

import android.graphics.Bitmap
import android.os.AsyncTask
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class BitMapInputStreamHelper : AsyncTask<Bitmap, Void, ByteArray>() {
	private var callBack: (suspend (result: ByteArray) -> Unit)? = null

	fun setCallBack(c: (suspend (result: ByteArray) -> Unit)?) {
		this.callBack = c
	}

	override fun doInBackground(vararg bitmaps: Bitmap): ByteArray {
		val bitmap = bitmaps[0]
		val stream = ByteArrayOutputStream()
		// Quality 100 is the JPEG maximum.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
		return stream.toByteArray()
	}

	override fun onPostExecute(stream: ByteArray) {
		if (callBack != null) {
			// Hand the encoded bytes to the callback on the main thread
			MainScope().launch {
					callBack!!(stream)
			}
		}
	}

	interface CallBack {
		fun run(stream: ByteArray)
	}
}
