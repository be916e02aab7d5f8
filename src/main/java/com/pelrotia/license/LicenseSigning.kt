package com.pelrotia.license

import com.pelrotia.coreapi.KmLog
import org.json.JSONObject
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Verifies the licence envelope the server returns on activate/renew and reads its payload.
 *
 * Envelope = {"alg":"ECDSA_P256_SHA256", "payload":base64(payload), "sig":base64(signature over
 * the payload bytes)}; payload = {"account_id", "device_fp", "entitlement_exp", "token_exp"}.
 * Only the embedded licence-server keys are trusted; with none embedded every envelope is
 * rejected (fail closed).
 */
object LicenseSigning {
    private const val TAG = "KM_LicenseSigning"
    private const val ALG = "ECDSA_P256_SHA256"

    /**
     * The licence server's P-256 public keys (Base64 X.509). This tree carries none, so no
     * envelope verifies and the product stays Basic.
     */
    val TRUSTED_KEYS_B64: List<String> = emptyList()

    /** The verified [License]; throws when no key in [keys] verifies the envelope or the payload is malformed. */
    fun verifyAndParse(envelopeJson: String, keys: List<String> = TRUSTED_KEYS_B64): License {
        val env = JSONObject(envelopeJson)
        require(env.optString("alg") == ALG) { "bad alg ${env.optString("alg")}" }
        val payload = Base64.getDecoder().decode(env.getString("payload"))
        val sig = Base64.getDecoder().decode(env.getString("sig"))
        // The first key that verifies wins; a key that cannot be decoded counts as not verifying.
        val verified = keys.any { k ->
            runCatching {
                val key = KeyFactory.getInstance("EC")
                    .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(k)))
                Signature.getInstance("SHA256withECDSA").run {
                    initVerify(key)
                    update(payload)
                    verify(sig)
                }
            }.getOrDefault(false)
        }
        check(verified) { "licence envelope signature not verified by any of ${keys.size} trusted key(s)" }
        val json = JSONObject(String(payload, Charsets.UTF_8))
        return License(
            accountId = json.getLong("account_id"),
            deviceFp = json.getString("device_fp"),
            entitlementExp = json.getLong("entitlement_exp"),
            tokenExp = json.getLong("token_exp"),
        )
    }

    /** [verifyAndParse] with the embedded keys; null instead of throwing. */
    fun parse(envelopeJson: String): License? =
        runCatching { verifyAndParse(envelopeJson) }
            .onFailure { KmLog.w(TAG, "licence envelope rejected: ${it.message}") }
            .getOrNull()
}
