/*
 * Launches MainActivity through the package's launcher intent under Robolectric and drives its
 * Compose UI by visible text and clickable nodes. Local stub servers for the feed, feedback and
 * licence endpoints are wired in through system properties. Every scenario and server a test opens
 * goes into closers and is closed in tearDown. tearDown also restores the system properties copied
 * when the test instance was built and resets ConfigStore to its bundled config. Background
 * results are awaited frame by frame through waitFor. Sign-in tests must go through
 * launchAndSignIn, which points the app at the licence stub and reports an internet-capable
 * network before launching.
 */
package com.pelrotia

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pelrotia.config.ConfigStore
import com.pelrotia.license.AccountInfoStore
import com.pelrotia.license.LicenseController
import com.pelrotia.stubs.feed.FeedServer
import com.pelrotia.stubs.feedback.FeedbackServer
import com.pelrotia.stubs.license.LicenseServer
import com.pelrotia.ui.home.waitFrameByFrame
import com.pelrotia.util.CrashHandler
import java.io.File
import java.util.Properties
import java.security.KeyPairGenerator
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowServiceManager

/** The app as the launcher starts it: MainActivity's tabs, back stack and start-up dialogs. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * An empty rule starts no activity: ActivityScenario launches MainActivity, and the rule then
     * finds whatever content that activity sets.
     */
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Each scenario and stub server a test starts, closed in insertion order in tearDown.
     */
    private val closers = mutableListOf<AutoCloseable>()
    /**
     * A copy of the system properties taken when the test instance is constructed, so the URL
     * overrides a test sets are undone in tearDown.
     */
    private val props = System.getProperties().clone() as Properties
    /**
     * Set only by launchAndSignIn; reading it in a test that never signs in throws.
     */
    private lateinit var licence: LicenseServer

    // ConfigStore keeps the accepted config for the whole JVM: start and end each test on the bundled one.
    private fun bundledConfig() {
        // Reflection clears ConfigStore's private "current" field so that the following init
        // starts from no accepted config and loads the bundled one.
        ConfigStore::class.java.getDeclaredField("current").apply { isAccessible = true }.set(ConfigStore, null)
        ConfigStore.init(app)
    }

    @Before fun setUp() = bundledConfig()

    @After fun tearDown() {
        // Scenarios and servers close before the properties are restored, so nothing still running
        // sees the original URLs.
        closers.forEach { it.close() }
        System.setProperties(props)
        bundledConfig()
    }

    private fun str(id: Int) = app.getString(id)

    private fun launch(extras: Intent.() -> Unit = {}): ActivityScenario<MainActivity> {
        // Any extras are applied to the real launcher intent; the assertion checks that the
        // launcher entry resolves to MainActivity itself.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.apply(extras)
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        return ActivityScenario.launch<MainActivity>(intent).also { closers += it }
    }

    /** Sign-in, the feeds and the crash read run on other threads. */
    private fun waitFor(done: () -> Boolean) = compose.waitFrameByFrame(done)

    /**
     * Uses onAllNodes plus fetchSemanticsNodes so that a missing text yields false instead of
     * failing, which lets waitFor poll on it.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    private fun waitForText(text: String) = waitFor { shows(text) }
    /**
     * Picks the first node that has both the text and a click action; indexing [0] fails the test
     * when there is none.
     */
    private fun click(text: String) = compose.onAllNodes(hasText(text) and hasClickAction())[0].performClick()
    /**
     * Sends back through the activity's OnBackPressedDispatcher on the main thread, the same path
     * a system back press takes.
     */
    private fun back(sc: ActivityScenario<MainActivity>) = sc.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /**
     * Runs on a 411dp by 891dp screen.
     */
    @Test @Config(qualifiers = "w411dp-h891dp") fun tabsAndBackStack() {
        val sc = launch()
        waitForText(str(R.string.card_mirror_title))
        click(str(R.string.nav_mirror))
        waitForText(str(R.string.set_enable_mirror))
        // The key shortcut pages stand behind the mirror gate: without a licence nothing there can be added.
        click(str(R.string.key_shortcut_title))
        waitForText(str(R.string.key_shortcut_add))
        // With no licence, the add button is present but disabled.
        compose.onNodeWithText(str(R.string.key_shortcut_add)).assertIsNotEnabled()
        back(sc)
        waitForText(str(R.string.set_enable_mirror))
        click(str(R.string.nav_account))
        waitForText(str(R.string.account_signed_out))

        click(str(R.string.app_set_about))
        waitForText(str(R.string.about_family))
        // Pins the About screen's version line to "1.7.0" with code 1705.
        compose.onNodeWithText(app.getString(R.string.about_version, "1.7.0", 1705)).assertExists()
        click(str(R.string.about_row_licenses))
        // The licences page must show a library name and hide both the About content and the nav
        // bar's Account label, so it covers the whole screen.
        waitFor { shows("kotlinx.coroutines") && !shows(str(R.string.about_family)) && !shows(str(R.string.nav_account)) }
        back(sc)
        waitForText(str(R.string.about_family))
        // The second back leaves About and returns to the Account tab with the bottom navigation
        // visible again.
        back(sc)
        waitForText(str(R.string.account_signed_out))
        assertTrue(shows(str(R.string.nav_home)) && !shows(str(R.string.about_family)))
    }

    @Test fun reopenMirrorDetailExtraStartsOnTheMirrorCardsPage() {
        // The extra is added to the launcher intent before launch.
        val sc = launch { putExtra(EXTRA_REOPEN_MIRROR_DETAIL, true) }
        // The home view model's first cards are the skeleton, mirror card included, so its page is on top.
        waitForText(str(R.string.card_mirror_title))
        // Neither the Home nav label nor the GMS card is showing, so the mirror detail page covers
        // the home screen.
        assertTrue(!shows(str(R.string.nav_home)) && !shows(str(R.string.card_gms_title)))
        back(sc)
        // Back drops the detail page and returns to Home with its cards.
        waitForText(str(R.string.nav_home))
        assertTrue(shows(str(R.string.card_gms_title)))
    }

    @Test @Config(qualifiers = "w411dp-h891dp") fun mirrorCardOpensItsDetailPage() {
        launch()
        // The Home tab starts the health check; the mirror card's page settles on "no root".
        waitForText(str(R.string.card_mirror_title))
        compose.onNodeWithText(str(R.string.card_mirror_title)).performClick()
        // Tapping the card opens its detail page, which must reach the no-root verdict with a
        // recheck action.
        waitForText(str(R.string.detail_rz_verdict_noroot))
        compose.onNodeWithText(str(R.string.detail_root_recheck)).assertExists()
    }

    @Test fun pendingCrashIsOfferedWithTheAccountEmailAndSentToTheFeedbackEndpoint() {
        // The default handler is swapped for a no-op while CrashHandler installs and the synthetic
        // crash is delivered through the handler then in place; finally puts the original back so
        // later tests keep it.
        val original = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        try {
            CrashHandler.install(app)
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
        // Stores the account email that the crash dialog must offer.
        AccountInfoStore.save(app, "local.user@example.test", null, null)
        val endpoint = FeedbackServer.start().also { closers += it }
        // Points the app's feedback sender at the local stub.
        System.setProperty("pelrotia.feedback.url", endpoint.url)

        launch()
        waitForText(str(R.string.crash_title))
        // The email must appear inside a dialog, not merely somewhere on screen.
        waitFor { compose.onAllNodes(hasText("local.user@example.test") and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
        click(str(R.string.crash_send))
        // Waits for the stub to record a post and for the dialog to close.
        waitFor { endpoint.received.isNotEmpty() && !shows(str(R.string.crash_title)) }

        val got = endpoint.received.single()
        assertEquals("crash", got.getString("type"))
        assertEquals("Crash: java.lang.IllegalStateException: boom", got.getString("title"))
        assertEquals("local.user@example.test", got.getString("email"))
        assertTrue(got.getString("body").contains("java.lang.IllegalStateException: boom"))
        // After sending, no crash is pending any more.
        assertNull(CrashHandler.pendingCrashFor(app))
    }

    @Test fun servedMandatoryReleaseShowsTheUpdateDialogWithoutLater() {
        // A fresh EC key signs the served envelope; its public half is the only key handed to
        // refresh below.
        val key = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val note = JSONObject().put("version_code", 1706).put("version_name", "1.7.1").put("notes", "Required fix")
        // min_supported equals the latest code 1706, which is above the 1705 version that the
        // About screen shows.
        val release = JSONObject().put("latest_version_code", 1706).put("url", "http://127.0.0.1:9/app.apk")
            .put("min_supported", 1706).put("releases", JSONArray().put(note))
        val payload = JSONObject().put("revision", 2).put("schema_version", 2).put("min_sdk", 26).put("bundled_aa", "")
            .put("supported", JSONArray()).put("apps", JSONObject().put("com.pelrotia.auto", release))
        val dir = tmp.newFolder()
        File(dir, "config.json").writeText(FeedServer.envelope(payload.toString().toByteArray(), key.private))
        val feed = FeedServer.start(dir).also { closers += it }
        System.setProperty("pelrotia.config.url", feed.url)
        // The release must be accepted before launch, so the dialog is built from it at start-up.
        assertTrue(ConfigStore.refresh(app, listOf(Base64.getEncoder().encodeToString(key.public.encoded))))

        launch()
        waitForText(str(R.string.update_available_title))
        compose.onNodeWithText(str(R.string.update_forced_note), substring = true).assertExists()
        compose.onNodeWithText("Required fix", substring = true).assertExists()
        compose.onNodeWithText(str(R.string.update_now)).assertExists()
        // A mandatory release offers no Later button.
        compose.onNodeWithText(str(R.string.update_later)).assertDoesNotExist()
    }

    /** Account > Sign in > Google with the local account, against the local licence server answering [refusal]. */
    private fun launchAndSignIn(refusal: String): ActivityScenario<MainActivity> {
        // The stub answers activation with the given refusal and records each call it receives.
        licence = LicenseServer(refusal).also { closers += it }
        System.setProperty("pelrotia.license.url", licence.baseUrl)
        // The credential service is marked unavailable in Robolectric's service manager, and the
        // active network is given the internet capability, so the app sees a connected device.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)

        val sc = launch()
        waitForText(str(R.string.nav_account))
        click(str(R.string.nav_account))
        waitForText(str(R.string.account_login))
        click(str(R.string.account_login))
        waitForText(str(R.string.login_with_google))
        click(str(R.string.login_with_google))
        return sc
    }

    /** A lapsed account (the licence server's "expired") still opens the account pages: its page from the Account tab. */
    private fun openAccountPage(): ActivityScenario<MainActivity> {
        // Signing in against the "expired" answer lands on the subscription page; back returns to
        // the Account tab, which then lists the account by email.
        val sc = launchAndSignIn("expired")
        waitForText(str(R.string.account_subscription))
        back(sc)
        waitForText("local.user@example.test")
        click("local.user@example.test")
        waitForText(str(R.string.account_sign_out))
        return sc
    }

    @Test fun signInThatTheLicenceServerRefusesStaysOnTheLoginPage() {
        launchAndSignIn("no_license")
        waitForText(str(R.string.login_failed))
        // The refusal must come from an actual activate call, not from a local check.
        assertTrue(licence.calls.any { it.path == "/v1/license/activate" })
        assertTrue(shows(str(R.string.login_with_google)))
    }

    @Test @Config(qualifiers = "w411dp-h891dp") fun signOutOnTheAccountPageRunsOnlyAfterConfirm() {
        openAccountPage()
        val title = str(R.string.account_sign_out_confirm_title)
        click(str(R.string.account_sign_out))
        waitForText(title)
        // Cancel must close the dialog without signing out.
        click(str(R.string.btn_cancel))
        waitFor { !shows(title) }
        assertTrue(shows("local.user@example.test"))

        click(str(R.string.account_sign_out))
        waitForText(title)
        // The page's own button has the same text, so the dialog ancestor is what selects the
        // confirm button.
        compose.onNode(hasText(str(R.string.account_sign_out)) and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        waitForText(str(R.string.account_signed_out))
        // After confirming, the account pages are gone and the tabs are back.
        assertTrue(shows(str(R.string.nav_home)) && !shows("local.user@example.test"))
    }

    @Test fun signingOutDropsTheAccountPagesFromTheStack() {
        val sc = openAccountPage()
        click(str(R.string.account_subscription))
        // The subscription page has replaced the account page, whose sign-out button is no longer
        // visible.
        waitFor { !shows(str(R.string.account_sign_out)) }

        // Signed out (the app's own sign-out, on the stored account) while Account > Subscription is open:
        // the next resume reloads the licence state and both account pages leave the stack.
        LicenseController(app).signOut()
        // Stepping the scenario down to STARTED and back to RESUMED runs the activity's pause and
        // resume, which is what triggers the licence reload.
        sc.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        waitFor { !shows(str(R.string.account_subscription)) }
        assertTrue(shows(str(R.string.nav_home)) && shows(str(R.string.account_signed_out)))
    }
}
