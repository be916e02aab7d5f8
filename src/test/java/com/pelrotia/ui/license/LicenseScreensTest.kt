package com.pelrotia.ui.license

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.pelrotia.R
import com.pelrotia.license.AccountInfo
import com.pelrotia.license.LicenseController
import com.pelrotia.license.LicenseUiState
import com.pelrotia.startCheckoutAndOpen
import com.pelrotia.ui.home.waitFrameByFrame
import com.pelrotia.ui.theme.KmTheme
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowServiceManager
import com.pelrotia.stubs.license.LicenseServer

/** Account pages against the local licence server (which always refuses) and the local sign-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LicenseScreensTest {
    @get:Rule val compose = createEmptyComposeRule()

    private lateinit var server: LicenseServer
    private lateinit var activity: ComponentActivity
    private lateinit var controller: LicenseController

    @Before fun setUp() {
        server = LicenseServer()
        System.setProperty("pelrotia.license.url", server.baseUrl)
        // No framework credential service on this host: Credential Manager uses the sign-in stand-in of the manifest.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // A phone with internet.
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        controller = LicenseController(activity.applicationContext)
    }

    @After fun tearDown() {
        server.close()
        System.clearProperty("pelrotia.license.url")
    }

    private fun show(content: @Composable () -> Unit) = activity.setContent { KmTheme(content = content) }

    private fun str(id: Int) = activity.getString(id)

    /** Sign-in and the licence calls run on other threads. */
    private fun waitFor(done: () -> Boolean) = compose.waitFrameByFrame(done)

    private fun waitForText(text: String) = waitFor { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun signInWithLocalAccountShowsTheServersRefusal() {
        var closed = false
        show { LoginScreen(controller, activity, onBack = { closed = true }, onOpenSubscription = { closed = true }) }

        compose.onNodeWithText(str(R.string.login_with_google)).performClick()
        waitForText(str(R.string.login_failed))

        assertTrue(server.calls.any { it.path == "/v1/license/activate" })
        assertFalse(closed)
        assertEquals(LicenseUiState.SignedOut, controller.ui.value)
    }

    @Test fun signOutRunsOnlyAfterConfirm() {
        var signedOut = 0
        var closed = false
        show {
            AccountDetailScreen(
                info = AccountInfo("local.user@example.test", "Local User", null),
                state = LicenseUiState.Expired,
                onSubscriptionClick = {}, onCodeClick = {},
                onSignOut = { signedOut++ }, onBack = { closed = true },
            )
        }
        val signOut = str(R.string.account_sign_out)
        val dialogButton = hasText(signOut) and hasClickAction() and hasAnyAncestor(isDialog())

        compose.onNodeWithText(signOut).performClick()
        compose.onNodeWithText(str(R.string.btn_cancel)).performClick()
        assertEquals(0, signedOut)

        compose.onNodeWithText(signOut).performClick()
        compose.onNode(dialogButton).performClick()
        compose.waitForIdle()
        assertEquals(1, signedOut)
        assertTrue(closed)
    }

    @Test fun planTapOpensTheUnpaidCheckout() {
        show {
            val scope = rememberCoroutineScope()
            SubscriptionScreen(
                info = null, ui = LicenseUiState.SignedOut, confirming = false,
                onAction = { plan ->
                    scope.launch { startCheckoutAndOpen(controller, activity, plan, activity, activity.resources) }
                },
                onRedeemCode = {}, onSystemBack = {},
            )
        }

        compose.onAllNodes(hasText(str(R.string.subscription_view_price)))[0].performClick()
        var opened: Intent? = null
        waitFor { opened = shadowOf(activity).nextStartedActivity; opened != null }

        assertEquals(Intent.ACTION_VIEW, opened!!.action)
        assertEquals("${server.baseUrl}/checkout/unpaid", opened!!.dataString)
        assertEquals("annual", server.calls.single { it.path == "/v1/checkout" }.body.getString("plan"))
    }

    @Test fun redeemChecksTheCodeLocallyThenShowsTheServersAnswer() {
        show { CodeRedeemScreen(controller, activity, onBack = {}) }
        val field = compose.onNode(hasSetTextAction())
        val redeem = compose.onNode(hasText(str(R.string.code_redeem_action)) and hasClickAction())

        field.performTextInput("ABCD-1234")
        redeem.assertIsNotEnabled()
        assertTrue(server.calls.isEmpty())

        field.performTextReplacement("0123456789ABCDEF")
        redeem.assertIsEnabled().performClick()
        waitForText(str(R.string.code_err_invalid))
        assertEquals("0123456789ABCDEF", server.calls.single { it.path == "/v1/license/redeem" }.body.getString("code"))
    }
}
