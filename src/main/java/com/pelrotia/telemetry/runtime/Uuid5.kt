/*
 * Derives a deterministic version-5 UUID from a namespace UUID and a name string, so the same pair
 * always yields the same UUID. of serializes the namespace big-endian through bytesOf, hashes it
 * together with the UTF-8 name, and then stamps in the version and variant bits.
 */
package com.pelrotia.telemetry.runtime

import java.security.MessageDigest
import java.util.UUID

object Uuid5 {
    val EVENT_NAMESPACE: UUID = UUID.fromString("f5d1b0c4-3e6a-4a2b-9d78-0b2f4a6c8e10")

    /**
     * Puts the most significant bits into bytes 0..7 and the least significant bits into bytes
     * 8..15, highest byte first, by taking the low byte and then shifting right unsigned.
     */
    private fun bytesOf(u: UUID): ByteArray {
        val b = ByteArray(16)
        var msb = u.mostSignificantBits
        var lsb = u.leastSignificantBits
        for (i in 7 downTo 0) {
            b[i] = (msb and 0xFFL).toByte(); msb = msb ushr 8
        }
        for (i in 15 downTo 8) {
            b[i] = (lsb and 0xFFL).toByte(); lsb = lsb ushr 8
        }
        return b
    }

    /** RFC 4122 v5: name-based, SHA-1 over namespace bytes || name bytes. */
    fun of(namespace: UUID, name: String): UUID {
        val md = MessageDigest.getInstance("SHA-1")
        md.update(bytesOf(namespace))
        md.update(name.toByteArray(Charsets.UTF_8))
        val hash = md.digest()
        // set version (5) in byte 6, variant (RFC 4122) in byte 8
        hash[6] = ((hash[6].toInt() and 0x0F) or 0x50).toByte()
        hash[8] = ((hash[8].toInt() and 0x3F) or 0x80).toByte()
        var msb = 0L; var lsb = 0L
        // Only the first 16 of the 20 SHA-1 bytes are packed; masking with 0xFF keeps negative
        // bytes from sign-extending into higher bits.
        for (i in 0..7) msb = (msb shl 8) or (hash[i].toLong() and 0xFF)
        for (i in 8..15) lsb = (lsb shl 8) or (hash[i].toLong() and 0xFF)
        return UUID(msb, lsb)
    }
}
