package com.pelrotia.engine

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Pure AES-GCM core.enc decryptor. */
object CoreCrypto {
    /** AES/GCM/NoPadding, layout nonce(12) || ct || tag. Throws on a too-short blob or tag mismatch. */
    fun decrypt(blob: ByteArray, key: ByteArray): ByteArray {
        // At least one byte must follow the nonce. A blob with under 16 bytes after it still
        // reaches doFinal, which then throws.
        require(blob.size > 12) { "blob too short" }
        val nonce = blob.copyOfRange(0, 12)
        val ct = blob.copyOfRange(12, blob.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The 128-bit tag is the last 16 bytes of ct. A key that is not 16, 24 or 32 bytes makes
        // init throw.
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        return cipher.doFinal(ct)
    }
}
