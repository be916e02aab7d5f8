package com.pelrotia.engine

import java.security.KeyFactory
import java.security.PrivateKey
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECFieldFp
import java.security.spec.ECPoint
import java.security.spec.EllipticCurve
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Charsets

/**
 * ECIES unwrap. Layout: eph pub (X.509 SubjectPublicKeyInfo, 91 B on P-256)
 * + iv(12) + GCM ct||tag(16). ECDH raw secret → HKDF-SHA256(salt="",
 * info="km-core-key-v1", 32) → AES/GCM/NoPadding.
 */
object Ecies {
    /**
     * 91 bytes fits only an uncompressed P-256 SubjectPublicKeyInfo; any other length would shift
     * the iv and ciphertext slices.
     */
    private const val EPH_SPKI_LEN = 91
    private const val IV_LEN = 12
    private val INFO = "km-core-key-v1".toByteArray(Charsets.UTF_8)

    private fun hkdfSha256(ikm: ByteArray, salt: ByteArray, info: ByteArray, len: Int): ByteArray {
        val hmac = Mac.getInstance("HmacSHA256")
        // An empty salt becomes 32 zero bytes, the SHA-256 output length, as HKDF defines for an
        // absent salt.
        val s = if (salt.isEmpty()) ByteArray(32) else salt
        hmac.init(SecretKeySpec(s, "HmacSHA256"))
        val prk = hmac.doFinal(ikm)
        hmac.init(SecretKeySpec(prk, "HmacSHA256"))
        val out = ByteArray(len)
        var t = ByteArray(0)
        var pos = 0
        var i = 1
        while (pos < len) {
            // Each round hashes T(i-1) || info || counter, starting from an empty T; a 32-byte
            // output needs only one round.
            hmac.reset()
            hmac.update(t)
            hmac.update(info)
            hmac.update(i.toByte())
            t = hmac.doFinal()
            val take = minOf(t.size, len - pos)
            System.arraycopy(t, 0, out, pos, take)
            pos += take
            i++
        }
        return out
    }

    /**
     * Rejects an ephemeral point that isn't on the device key's curve
     * (invalid-curve / degenerate-point attacks). Checks x,y in [0,p) and
     * y² ≡ x³+ax+b (mod p).
     */
    internal fun requireOnCurve(w: ECPoint, curve: EllipticCurve) {
        require(w != ECPoint.POINT_INFINITY) { "ephemeral pub is point at infinity" }
        val p = (curve.field as ECFieldFp).p
        val x = w.affineX
        val y = w.affineY
        // Coordinates must be canonical residues in [0, p) before the curve equation is checked.
        require(x.signum() >= 0 && x < p && y.signum() >= 0 && y < p) {
            "ephemeral pub coordinate out of range"
        }
        val lhs = y.multiply(y).mod(p)
        val rhs = x.multiply(x).multiply(x).add(curve.a.multiply(x)).add(curve.b).mod(p)
        require(lhs == rhs) { "ephemeral pub not on device curve (possible invalid-curve attack)" }
    }

    /**
     * unwrap(wrapped, device_priv) -> decrypted key (32 B).
     * Rejects input that is too short or an invalid ephemeral point; key parsing
     * and GCM tag failures (AEADBadTagException) propagate to the caller.
     */
    fun unwrap(wrapped: ByteArray, devicePriv: PrivateKey): ByteArray? {
        // The minimum is 91 + 12 + 16 = 119 bytes, which is an empty ciphertext plus its tag.
        require(wrapped.size >= EPH_SPKI_LEN + IV_LEN + 16) { "wrapped too short" }
        val spki = wrapped.copyOfRange(0, EPH_SPKI_LEN)
        val iv = wrapped.copyOfRange(EPH_SPKI_LEN, EPH_SPKI_LEN + IV_LEN)
        val ctTag = wrapped.copyOfRange(EPH_SPKI_LEN + IV_LEN, wrapped.size)
        val kf = KeyFactory.getInstance("EC")
        val ephPub = kf.generatePublic(X509EncodedKeySpec(spki)) as ECPublicKey
        // Reject invalid-curve / degenerate points before they reach ECDH.
        requireOnCurve(ephPub.w, (devicePriv as ECPrivateKey).params.curve)
        val ka = KeyAgreement.getInstance("ECDH")
        ka.init(devicePriv)
        ka.doPhase(ephPub, true)
        val z = ka.generateSecret()
        val key = hkdfSha256(z, ByteArray(0), INFO, 32)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // The 128-bit tag matches the 16 tag bytes counted in the minimum length.
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        return c.doFinal(ctTag)  // throws AEADBadTagException if the tag doesn't verify
    }
}
