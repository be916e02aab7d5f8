/*
 * Tests the licence rules below the controller. It builds envelopes signed with a fresh P-256 key
 * and reads them through ProductModeReader, LicenseSigning and decideLicenseAction with a fixed
 * now. It then runs a LicenseSession against the refusing LicenseServer. Tests share the licence
 * prefs file, which modeWith rewrites before each read.
 */
package com.pelrotia.license

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.pelrotia.stubs.license.LicenseServer

/**
 * The licence checks. A key pair made here signs test envelopes; its public half reaches the code
 * only through the verify/parse seams, never the embedded trust list.
 */
@RunWith(RobolectricTestRunner::class)
class LicenseRulesTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val testKeys = KeyPairGenerator.getInstance("EC")
        .apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    /**
     * The public key is X.509-encoded and then Base64-encoded, and wrapped in a one-entry list,
     * which is the form the verify seams take as their trust list.
     */
    private val testKey = listOf(Base64.getEncoder().encodeToString(testKeys.public.encoded))
    private val now = System.currentTimeMillis()
    private val day = 86_400_000L
    private var server: LicenseServer? = null

    @After fun stop() { server?.close() }

    /**
     * The payload JSON is signed as raw bytes with SHA256withECDSA, then payload and signature are
     * each Base64-encoded next to the alg name. By default the entitlement runs 30 days and the
     * token one day from now.
     */
    private fun envelope(fp: String, entitlementExp: Long = now + 30 * day, tokenExp: Long = now + day): String {
        val payload = JSONObject().put("account_id", 7L).put("device_fp", fp)
            .put("entitlement_exp", entitlementExp).put("token_exp", tokenExp).toString().toByteArray()
        val sig = Signature.getInstance("SHA256withECDSA").run { initSign(testKeys.private); update(payload); sign() }
        val b64 = Base64.getEncoder()
        return JSONObject().put("alg", "ECDSA_P256_SHA256")
            .put("payload", b64.encodeToString(payload)).put("sig", b64.encodeToString(sig)).toString()
    }

    private fun licencePrefs() =
        ctx.createDeviceProtectedStorageContext().getSharedPreferences("km_license", Context.MODE_PRIVATE)

    private fun modeWith(env: String, status: String? = null): ProductMode {
        DeviceKey.pubB64(ctx)
        licencePrefs().edit().putString("license_envelope", env).putString("ent_status", status).commit()
        // The reader gets the fixed now and a verifier that trusts only the test key, so the
        // result depends only on the stored envelope and status.
        return ProductModeReader.fromPrefs(licencePrefs(), now) { LicenseSigning.verifyAndParse(it, testKey) }
    }

    @Test fun envelopeVerification() {
        val env = envelope("fp")
        // A well-signed envelope parses back into all four payload fields.
        assertEquals(License(7L, "fp", now + 30 * day, now + day), LicenseSigning.verifyAndParse(env, testKey))
        // The app trusts no embedded key, so even a well-signed envelope fails closed.
        assertNull(LicenseSigning.parse(env))
        // A tampered payload no longer verifies.
        val json = JSONObject(env)
        // The decoded payload gets its entitlement pushed 3650 days out and is re-encoded without
        // a new signature, so the old signature no longer matches.
        val forged = JSONObject(String(Base64.getDecoder().decode(json.getString("payload"))))
            .put("entitlement_exp", now + 3650 * day).toString().toByteArray()
        val tampered = json.put("payload", Base64.getEncoder().encodeToString(forged)).toString()
        try {
            LicenseSigning.verifyAndParse(tampered, testKey)
            fail("tampered envelope accepted")
        } catch (expected: IllegalStateException) {
        }
    }

    @Test fun productModeNeedsVerifiedEnvelopeDeviceBindingAndUnexpiredEntitlement() {
        val fp = DeviceKey.deviceFp(ctx)
        // Each case changes one thing from Full: the fingerprint, an entitlement ending one
        // millisecond ago, or a device_inactive status on an otherwise valid envelope.
        assertEquals(ProductMode.Full(now + 30 * day), modeWith(envelope(fp)))
        assertEquals(ProductMode.Basic(BasicReason.WRONG_DEVICE), modeWith(envelope("another-device")))
        assertEquals(ProductMode.Basic(BasicReason.EXPIRED), modeWith(envelope(fp, entitlementExp = now - 1)))
        assertEquals(ProductMode.Basic(BasicReason.REVOKED), modeWith(envelope(fp), "device_inactive"))
        // Without the test key (the shipped trust list) the same envelope stays Basic.
        licencePrefs().edit().putString("license_envelope", envelope(fp)).remove("ent_status").commit()
        // fromContext verifies against the trust list built into the app rather than the test key,
        // so the same envelope reads as NO_LICENSE.
        assertEquals(ProductMode.Basic(BasicReason.NO_LICENSE), ProductModeReader.fromContext(ctx, now))
        // A replaced signature comes back as Basic NO_LICENSE from the reader rather than as an
        // exception.
        assertEquals(ProductMode.Basic(BasicReason.NO_LICENSE), modeWith(JSONObject(envelope(fp)).put("sig", "AAAA").toString()))
    }

    @Test fun licenceActionRules() {
        val lic = License(7L, "fp", now + 30 * day, now + day)
        // With a valid token and matching fingerprint the result is Entitled; with the third
        // argument true, a fingerprint mismatch asks for Activate.
        assertEquals(LicenseAction.Entitled(lic.entitlementExp), decideLicenseAction(lic, now, false, "fp"))
        assertEquals(LicenseAction.Activate, decideLicenseAction(lic, now, true, "other"))
        // No licence with the third argument false gates as NETWORK_ERROR.
        assertEquals(LicenseAction.Gate(GateReason.NETWORK_ERROR), decideLicenseAction(null, now, false, "fp"))
        // At two days the one-day token has lapsed: with the third argument true this gives Renew,
        // but with it false the licence stays Entitled while the 30-day entitlement lasts; at 31
        // days it gates as ENTITLEMENT_EXPIRED.
        assertEquals(LicenseAction.Renew, decideLicenseAction(lic, now + 2 * day, true, "fp"))
        assertEquals(LicenseAction.Entitled(lic.entitlementExp), decideLicenseAction(lic, now + 2 * day, false, "fp"))
        assertEquals(LicenseAction.Gate(GateReason.ENTITLEMENT_EXPIRED), decideLicenseAction(lic, now + 31 * day, false, "fp"))
    }

    /** A stored envelope that verifies (test key via the session's parse seam) against the refusing server. */
    @Test fun storedLicenceAgainstTheRefusingServer() = runBlocking {
        server = LicenseServer()
        val store = PrefsLicenseStore(ctx)
        val fp = DeviceKey.deviceFp(ctx)
        val dev = DeviceInfo(fp, DeviceKey.pubB64(ctx), DeviceProfile.current())
        val auth = object : GoogleAuth {
            override suspend fun idToken(silent: Boolean) = AuthOutcome.Token("h.e30.s")
        }
        // The session gets a fixed token, the fixed clock, a check that always answers true, and a
        // parser that trusts the test key and turns any verify failure into null.
        val session = LicenseSession(auth, LicenseClient(server!!.baseUrl), store, { now }, { true }) {
            runCatching { LicenseSigning.verifyAndParse(it, testKey) }.getOrNull()
        }
        // Another device's licence: activation is asked for, and refused.
        store.saveEnvelope(envelope("another-device"))
        // An envelope bound to another device makes refresh ask for activation, and the server's
        // refusal gates it.
        assertEquals(LicenseState.Gated(GateReason.NO_LICENSE), session.refresh(dev))
        assertEquals("/v1/license/activate", server!!.calls.last().path)
        // A lapsed token renews, and the renewal is refused.
        store.saveEnvelope(envelope(fp, tokenExp = now - 1))
        assertEquals(LicenseState.Gated(GateReason.NO_LICENSE), session.refresh(dev))
        assertEquals("/v1/license/renew", server!!.calls.last().path)
        // The status check reports the device inactive: gated, and remembered.
        assertEquals(LicenseState.Gated(GateReason.DEVICE_INACTIVE), session.syncReconcile(dev))
        assertEquals(fp, server!!.calls.last().body.getString("device_fp"))
        assertEquals("device_inactive", store.loadPlanStatus().second)
    }
}
