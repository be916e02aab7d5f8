/*
 * Submits feedback through FeedbackRepository.submit against a local FeedbackServer, whose URL the
 * test hands over through the pelrotia.feedback.url system property. Each test starts the server
 * only when it needs it, and the After step closes it and clears the property.
 */
package com.pelrotia.feedback

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.pelrotia.stubs.feedback.FeedbackServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Report an Issue through [FeedbackRepository] against the local endpoint. */
@RunWith(RobolectricTestRunner::class)
class FeedbackSubmitTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private var server: FeedbackServer? = null

    /**
     * The property must be set before submit runs, because the repository finds its endpoint
     * through it.
     */
    private fun start() = FeedbackServer.start().also {
        server = it
        System.setProperty("pelrotia.feedback.url", it.url)
    }

    @After fun stop() {
        server?.close()
        System.clearProperty("pelrotia.feedback.url")
    }

    @Test
    fun blankEndpointIsNotConfiguredAndARefusalIsAnError() = runBlocking {
        // The server has not started yet and the property is unset, so submit reports
        // NotConfigured instead of trying to send anything.
        assertEquals(
            FeedbackRepository.Result.NotConfigured,
            FeedbackRepository.submit(ctx, "feature", "Dark mode", "Please", "", null),
        )
        start()
        // A blank title reaches the server, and its refusal comes back as Err with the server's
        // reason.
        assertEquals(
            FeedbackRepository.Result.Err("bad_request"),
            FeedbackRepository.submit(ctx, "feature", " ", "Please", "", null),
        )
        val ok = FeedbackRepository.submit(ctx, "feature", "Dark mode", "Please", "me@example.com", null)
        assertEquals(FeedbackRepository.Result.Ok, ok)
        // The body the server received is the message followed by a blank line and the contact
        // email, so the email travels inside the body.
        assertTrue(server!!.received.single().getString("body").startsWith("Please\n\nEmail: me@example.com"))
    }
}
