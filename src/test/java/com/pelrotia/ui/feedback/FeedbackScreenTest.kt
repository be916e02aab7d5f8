/*
 * Robolectric Compose tests of when FeedbackScreen enables its send button and what a send
 * delivers. The first test starts a local FeedbackServer and points the screen at it through the
 * pelrotia.feedback.url system property. It fills the title and then the description, and waits in
 * real time for onSubmitted, the toast and the one JSON body the server received. The property is
 * cleared in a finally block, so no later test reaches the closed server. The second test checks
 * that a blank email keeps send enabled and a partial address disables it.
 */
package com.pelrotia.ui.feedback

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.pelrotia.R
import com.pelrotia.stubs.feedback.FeedbackServer
import com.pelrotia.ui.theme.KmTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FeedbackScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun sendNeedsADescriptionThenReachesTheFeedbackEndpoint() {
        FeedbackServer.start().use { server ->
            System.setProperty("pelrotia.feedback.url", server.url)
            try {
                var submitted = false
                val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
                activity.setContent { KmTheme { FeedbackScreen(reporterEmail = "local.user@example.test", onSubmitted = { submitted = true }) } }
                // Fields are addressed by index: 0 is the title, 1 is the description and 2 is the
                // optional email. The sent title and the email case rely on this order.
                val fields = compose.onAllNodes(hasSetTextAction())
                val send = compose.onNode(hasText(activity.getString(R.string.feedback_submit)) and hasClickAction())

                fields[0].performTextInput("Mirror stops")
                // A title alone is not enough. Send stays disabled until the description is filled
                // as well.
                send.assertIsNotEnabled()

                fields[1].performTextInput("The car screen goes black after a call.")
                send.assertIsEnabled().performClick()
                // The submission runs on an IO thread and answers on the main looper: wait in real time.
                val end = System.currentTimeMillis() + 20_000
                // Each turn sleeps 50 ms so the IO thread can progress, then lets Compose settle.
                // After 20 seconds the loop stops, and assertTrue fails if nothing arrived.
                while (!submitted && System.currentTimeMillis() < end) { Thread.sleep(50); compose.waitForIdle() }

                assertTrue(submitted)
                assertEquals(activity.getString(R.string.feedback_sent), ShadowToast.getTextOfLatestToast())

                // single() also requires that exactly one request reached the server, so a
                // duplicate send fails here.
                val sent = server.received.single()
                assertEquals("bug", sent.getString("type"))
                assertEquals("Mirror stops", sent.getString("title"))
            } finally {
                System.clearProperty("pelrotia.feedback.url")
            }
        }
    }

    @Test fun theOptionalEmailMayStayBlankButNotMalformed() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { KmTheme { FeedbackScreen(reporterEmail = "", onSubmitted = {}) } }
        val fields = compose.onAllNodes(hasSetTextAction())
        val send = compose.onNode(hasText(activity.getString(R.string.feedback_submit)) and hasClickAction())

        fields[0].performTextInput("Mirror stops")
        fields[1].performTextInput("The car screen goes black after a call.")
        send.assertIsEnabled()

        // "local.user@" has nothing after the at sign, and the screen rejects it even though the
        // field is optional.
        fields[2].performTextInput("local.user@")
        send.assertIsNotEnabled()
    }
}
