package com.nortafen.sdk.support.protocol.model.certificate

import java.io.ByteArrayOutputStream

/**
 * A protocol certificate: fields in insertion order, each written as its tag byte, a two-byte
 * big-endian length and the value. Writing a tag again replaces its value in place.
 */
open class UniKeyCertificate() {

    private val fields = LinkedHashMap<Byte, ByteArray>()

    /**
     * Reads fields until the bytes run out; a field cut short is dropped.
     */
    constructor(bytes: ByteArray?) : this() {
        var i = 0
        while (bytes != null && i + 3 <= bytes.size) {
            val length = ((bytes[i + 1].toInt() and 0xFF) shl 8) or (bytes[i + 2].toInt() and 0xFF)
            if (i + 3 + length > bytes.size) break
            fields[bytes[i]] = bytes.copyOfRange(i + 3, i + 3 + length)
            i += 3 + length
        }
    }

    fun putData(tag: Byte, value: Byte) = putData(tag, byteArrayOf(value))

    /**
     * A null value leaves the certificate unchanged.
     */
    fun putData(tag: Byte, value: ByteArray?) {
        if (value != null) fields[tag] = value
    }

    fun getData(tag: Byte): ByteArray? = fields[tag]

    /**
     * The reader's result code (tag 0xB1, after the command in 0xB0), or 0 when it is missing.
     */
    val result: Byte get() = getData(0xB1.toByte())?.firstOrNull() ?: 0

    fun removeData(tag: Byte) {
        fields.remove(tag)
    }

    /**
     * The type field (tag 17), or -1 when it is missing.
     */
    fun getCertificateType(): Int = getData(17)?.firstOrNull()?.toInt()?.and(0xFF) ?: -1

    fun asByteArray(): ByteArray {
        val out = ByteArrayOutputStream()
        for ((tag, value) in fields) {
            out.write(tag.toInt())
            out.write(value.size shr 8)
            out.write(value.size)
            out.write(value)
        }
        return out.toByteArray()
    }
}
