package com.pelrotia.license

import android.content.Context
import android.content.SharedPreferences
import com.pelrotia.coreapi.KmLog
import com.pelrotia.engine.KmCore
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.interfaces.ECPrivateKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * This install's P-256 device key in `km_license`: the public key (Base64 X.509) in `device_pub`,
 * the private key only as wrapped by the native core in `device_priv_w`. The device fingerprint
 * is the hex SHA-256 of the public key bytes.
 */
object DeviceKey {
    private const val TAG = "KM_License"
    private const val K_PUB = "device_pub"
    private const val K_PRIV_W = "device_priv_w"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.createDeviceProtectedStorageContext().getSharedPreferences(LicenseConst.PREFS_NAME, Context.MODE_PRIVATE)

    /** Hex SHA-256 of [pub], the encoded public key. */
    fun fpOf(pub: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(pub).joinToString("") { "%02x".format(it) }

    /** The device fingerprint, creating the key on first use. */
    fun deviceFp(ctx: Context): String = fpOf(Base64.getDecoder().decode(pubB64(ctx)))

    /** The device public key (Base64 X.509), creating the key on first use. */
    @Synchronized
    fun pubB64(ctx: Context): String {
        val p = prefs(ctx)
        p.getString(K_PUB, null)?.let { return it }
        val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
            .generateKeyPair()
        val pub = Base64.getEncoder().encodeToString(pair.public.encoded)
        // The raw scalar is handed to the native core only; without it no wrapped key is stored
        // and the core stays undecryptable on this device.
        val d = (pair.private as ECPrivateKey).s.toFixed32()
        val wrapped = KmCore.wrapPriv(d)
        d.fill(0)
        if (wrapped == null) KmLog.w(TAG, "device key created without a wrapped private key (native core unavailable)")
        p.edit().putString(K_PUB, pub)
            .apply { if (wrapped != null) putString(K_PRIV_W, Base64.getEncoder().encodeToString(wrapped)) }
            .commit()
        return pub
    }

    /** The fingerprint of a stored key that loads, without creating one; null otherwise. */
    fun existingFpOrNull(ctx: Context): String? {
        val pub = prefs(ctx).getString(K_PUB, null) ?: return null
        val bytes = Base64.getDecoder().decode(pub)
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(bytes))
        return fpOf(bytes)
    }

    /** Big-endian, left-padded to 32 bytes (P-256 scalar). */
    private fun BigInteger.toFixed32(): ByteArray {
        val raw = toByteArray().let { if (it.size > 32) it.copyOfRange(it.size - 32, it.size) else it }
        return ByteArray(32 - raw.size) + raw
    }
}
