/*
 * Verifies signed remote config envelopes and returns the payload bytes only when the ECDSA P-256
 * signature over them checks out against a public key. verify parses the JSON and requires the
 * expected alg. It then Base64-decodes the payload, the signature and an X.509-encoded key, and
 * turns any exception into null. verifyWithKeys tries each key in order and returns the first
 * verified payload. TRUSTED_KEYS_B64 collects the two built-in keys with blank entries dropped.
 */
package com.pelrotia.config

import com.pelrotia.coreapi.KmLog
import org.json.JSONObject
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * 원격 설정 봉투의 ECDSA-P256 서명 검증. 공개키가 비어 있으면 폐기.
 *
 * 봉투 = {"alg":"ECDSA_P256_SHA256", "payload":base64(페이로드), "sig":base64(서명)}.
 * 서명 대상 = payload 바이트.
 */
object ConfigSigning {
    private const val TAG = "KM_ConfigSigning"
    private const val ALG = "ECDSA_P256_SHA256"

    const val PUBLIC_KEY_B64 =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE+2sz4ibI6EZGX1S7Moo7MoNB/8fcYo0gYCNGtwlfPP39qwx20FBMepdTPACIUEoJ3xIctmPLki41GHvk2GKaNA=="
    const val RECOVERY_KEY_B64 =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE1BHUfOOqiDWs1E78xoF/849+jDVbp/QwBbD8TPa/vJggzVjoSyQ+opstmc44hM6Zlc1lkqgkZ5fEp+I8ypzTvA=="

    val TRUSTED_KEYS_B64 = listOf(PUBLIC_KEY_B64, RECOVERY_KEY_B64).filter { it.isNotBlank() }

    /** 서명 검증된 페이로드 바이트 반환, 실패/불일치 시 null(폐기). */
    fun verify(envelopeJson: String, pubKeyB64: String): ByteArray? {
        return try {
            if (pubKeyB64.isBlank()) {
                KmLog.w(TAG, "no public key configured; reject remote config")
                return null
            }
            val env = JSONObject(envelopeJson)
            if (env.optString("alg") != ALG) {
                KmLog.w(TAG, "bad alg ${env.optString("alg")}")
                return null
            }
            // getString throws when payload or sig is missing, and the decoder throws on bad
            // Base64; both end in the catch as null.
            val payload = Base64.getDecoder().decode(env.getString("payload"))
            val sig = Base64.getDecoder().decode(env.getString("sig"))
            val key = KeyFactory.getInstance("EC")
                .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(pubKeyB64)))
            val v = Signature.getInstance("SHA256withECDSA")
            v.initVerify(key)
            v.update(payload)
            if (v.verify(sig)) payload else {
                KmLog.w(TAG, "signature verify failed")
                null
            }
        } catch (e: Throwable) {
            // The logging call is wrapped as well, so a failure inside KmLog still yields null.
            runCatching { KmLog.e(TAG, "verify exception", e) }
            null
        }
    }

    /** [keys] 중 어느 공개키로든 검증되면 통과. */
    fun verifyWithKeys(envelopeJson: String, keys: List<String>): ByteArray? {
        // The first key that verifies wins; an empty list returns null.
        for (k in keys) {
            verify(envelopeJson, k)?.let { return it }
        }
        return null
    }
}
