/*
 * Drives LicenseController's sign-in, sync, transfer, redeem, checkout and sign-out jobs against a
 * local LicenseServer that refuses with a chosen reason. start() points the controller at that
 * server through the pelrotia.license.url property and gives the shadowed connectivity an internet
 * capability so the controller sees a network. Each test then checks three things: the requests
 * the server logged, the state the controller returns or exposes, and the ProductMode read back
 * from stored prefs.
 */
package com.pelrotia.license

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import com.pelrotia.startCheckoutAndOpen
import java.util.Properties
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowServiceManager
import com.pelrotia.stubs.license.LicenseServer

/** The licence jobs through [LicenseController], against the local licence server that always refuses. */
@RunWith(RobolectricTestRunner::class)
class LicenseControllerTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private var server: LicenseServer? = null
    /**
     * The system properties are copied when the test is built and restored in stop(), so URL
     * overrides from one test do not leak into the next.
     */
    private val props = System.getProperties().clone() as Properties

    private fun start(refusal: String = "no_license"): LicenseController {
        // No framework credential service on this host: Credential Manager falls back to the
        // manifest's provider, the local sign-in stand-in.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        server = LicenseServer(refusal).also { System.setProperty("pelrotia.license.url", it.baseUrl) }
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Without the internet capability the controller treats the device as offline, as
        // networkFailures shows.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        return LicenseController(ctx)
    }

    /**
     * Keeps only the requests logged for one endpoint path, in the order they arrived.
     */
    private fun calls(path: String) = server!!.calls.filter { it.path == path }

    private fun mode() = ProductModeReader.fromContext(ctx)

    @After fun stop() {
        server?.close()
        System.setProperties(props)
    }

    /**
     * The activate request carries this device's fingerprint and public key with force_transfer
     * off. After the refusal, the account email is still stored while the UI shows SignedOut and
     * the mode stays Basic.
     */
    @Test fun signInActivatesThisDeviceAndIsGatedWithoutLicence() = runBlocking {
        val controller = start()
        val state = controller.signInActivate(activity)

        assertEquals(LicenseState.Gated(GateReason.NO_LICENSE), state)
        val sent = calls("/v1/license/activate").single().body
        assertEquals(DeviceKey.deviceFp(ctx), sent.getString("device_fp"))
        assertEquals(DeviceKey.pubB64(ctx), sent.getString("device_pub_b64"))
        assertFalse(sent.getBoolean("force_transfer"))
        // The Google token came from the sign-in stand-in through GoogleAuthImpl.
        assertEquals("local.user@example.test", idTokenEmail(sent.getString("google_id_token")))
        assertEquals("local.user@example.test", AccountInfoStore.load(ctx)?.email)
        assertEquals(LicenseUiState.SignedOut, controller.ui.value)
        assertEquals(ProductMode.Basic(BasicReason.NO_LICENSE), mode())
    }

    /**
     * After the activate request has been refused, a forced sync with recheck sends nothing more,
     * so the server log holds only the one activate call.
     */
    @Test fun syncWithoutLicenceAsksNothingAndStaysBasic() = runBlocking {
        val controller = start()
        controller.signInActivate(activity)
        controller.syncNow(activity, force = true, recheck = true)

        assertEquals(listOf("/v1/license/activate"), server!!.calls.map { it.path })
        assertTrue(mode() is ProductMode.Basic)
    }

    /**
     * An expired refusal is remembered as Expired in the UI; a recheck sends a second activate
     * request, and the result is still Expired and Basic.
     */
    @Test fun expiredEntitlementIsRemembered_andRecheckReasksButStaysBasic() = runBlocking {
        val controller = start(refusal = "expired")
        assertEquals(LicenseState.Gated(GateReason.ENTITLEMENT_EXPIRED), controller.signInActivate(activity))
        assertEquals(LicenseUiState.Expired, controller.ui.value)

        controller.syncNow(activity, force = true, recheck = true)

        assertEquals(2, calls("/v1/license/activate").size)
        assertEquals(LicenseUiState.Expired, controller.ui.value)
        assertEquals(ProductMode.Basic(BasicReason.NO_LICENSE), mode())
    }

    @Test fun inactiveDeviceIsGatedAndRemembered() = runBlocking {
        val controller = start(refusal = "device_inactive")
        assertEquals(LicenseState.Gated(GateReason.DEVICE_INACTIVE), controller.signInActivate(activity))
        // The refusal reason is written as the second half of the stored plan status.
        assertEquals("device_inactive", PrefsLicenseStore(ctx).loadPlanStatus().second)
    }

    @Test fun transferIsRefused() = runBlocking {
        val controller = start()
        assertEquals(LicenseState.Gated(GateReason.NO_LICENSE), controller.transfer(activity))
        // Transfer goes through the same activate endpoint but with force_transfer set to true.
        assertTrue(calls("/v1/license/activate").single().body.getBoolean("force_transfer"))
    }

    @Test fun redeemChecksTheFormatLocallyThenTheServerRejectsTheCode() = runBlocking {
        val controller = start()
        // The three-group code fails the local format check, while the normalized four-group code
        // passes it.
        assertFalse(CodeNormalize.isPlausible("ABCD-EFGH-IJKL"))
        val code = CodeNormalize.normalize("abcd-efgh-jkmn-pqrs")
        assertTrue(CodeNormalize.isPlausible(code))

        // The code is sent as normalized, the server rejects it as invalid_code, and no activation
        // follows.
        assertEquals(RedeemOutcome.Error("invalid_code"), controller.redeemCode(activity, code))
        assertEquals(code, calls("/v1/license/redeem").single().body.getString("code"))
        assertTrue(calls("/v1/license/activate").isEmpty())
    }

    @Test fun checkoutOpensTheLocalPageAndStaysUnpaid() = runBlocking {
        val controller = start()
        // Checkout posts the chosen plan, opens the page URL the server returns in a browser
        // intent, and marks a checkout as pending.
        startCheckoutAndOpen(controller, activity, "annual", activity, activity.resources)

        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("${server!!.baseUrl}/checkout/unpaid", opened.dataString)
        assertEquals("annual", calls("/v1/checkout").single().body.getString("plan"))
        assertNotNull(CheckoutPrefs.pendingSince(ctx))

        // Syncing after an unpaid checkout changes nothing: the mode stays Basic and the UI stays
        // SignedOut.
        controller.syncNow(activity, force = true)
        assertTrue(mode() is ProductMode.Basic)
        assertEquals(LicenseUiState.SignedOut, controller.ui.value)
    }

    @Test fun signOutClearsAccountAndCheckout() = runBlocking {
        val controller = start()
        controller.signInActivate(activity)
        // A pending checkout is planted first, so the test can show that sign-out clears it
        // together with the account.
        CheckoutPrefs.markPending(ctx, System.currentTimeMillis(), 0L, false)

        controller.signOut()

        assertNull(AccountInfoStore.load(ctx))
        assertNull(controller.account.value)
        assertNull(CheckoutPrefs.pendingSince(ctx))
        assertEquals(LicenseUiState.SignedOut, controller.ui.value)
    }

    @Test fun networkFailures() = runBlocking {
        val controller = start()
        // No server answers: the transport error gates without storing anything.
        System.setProperty("pelrotia.license.url", "http://127.0.0.1:1")
        assertEquals(LicenseState.Gated(GateReason.NO_LICENSE), controller.signInActivate(activity))
        assertEquals(null to null, PrefsLicenseStore(ctx).loadPlanStatus())
        // Offline: no activation is tried at all.
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // New capabilities without the internet flag make the device look offline, so the
        // controller gives NETWORK_ERROR without calling the server.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
        assertEquals(LicenseState.Gated(GateReason.NETWORK_ERROR), controller.signInActivate(activity))
    }
}
