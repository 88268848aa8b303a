/*
 * Growable byte buffer: addAll appends at the logical length, shift drops bytes from the front,
 * and clear keeps the storage; array returns the backing array, which may be longer than size.
 */
package com.ralrevio.virtualkeypad.helpers

class ByteBuffer constructor(size: Int = 0) {
	private var bytes: ByteArray = ByteArray(size)
	private var length: Int = 0

	fun ensure(size: Int) {
		if (size > bytes.size)
			bytes = bytes.copyOf(size)
	}

	fun addAll(result: ByteArray) {
		ensure(size + result.size)
		System.arraycopy(result, 0, bytes, length, result.size)
		length += result.size
	}

	fun clear() { length = 0 }

	fun shift(num: Int) {
		System.arraycopy(bytes, num, bytes, 0, length - num)
		length -= num
	}

	val size: Int
		get() = length

	val array: ByteArray
		get() = bytes
}
